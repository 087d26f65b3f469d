// Stand-in for the embedded object store's store settings, written for oracle.mof.index: see
// README. The stand-in always creates its store, never uses transactions and always defers its
// writes to sync and close, so the settings are accepted and have no further effect.
package com.sleepycat.persist;

public class StoreConfig {

  public void setAllowCreate(boolean allowCreate) {
  }

  public void setTransactional(boolean transactional) {
  }

  public void setDeferredWrite(boolean deferredWrite) {
  }

}
