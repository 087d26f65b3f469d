// Stand-in for the host's collection helper, written for oracle.mof.index: see README.
// A sorted set without repeats.
package oracle.javatools.util;

import java.util.TreeSet;

public class ArraySortedSet<T> extends TreeSet<T> {
}
