// Stand-in for the embedded object store's index view, written for oracle.mof.index: see README.
// What SecondaryIndex.subIndex gives: the entities under one secondary key.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;

public interface EntityIndex<K,V> {

  EntityCursor<V> entities() throws DatabaseException;

}
