// Stand-in for the embedded object store's key relationships, written for oracle.mof.index: see
// README.
package com.sleepycat.persist.model;

public enum Relationship {
  MANY_TO_ONE,
  ONE_TO_ONE
}
