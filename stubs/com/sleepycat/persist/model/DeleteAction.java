// Stand-in for the embedded object store's delete actions, written for oracle.mof.index: see
// README. ABORT refuses to delete an entity that is still referred to; CASCADE deletes the
// referring entities with it.
package com.sleepycat.persist.model;

public enum DeleteAction {
  ABORT,
  CASCADE
}
