// Stand-in for the embedded object store's environment settings, written for oracle.mof.index:
// see README. The stand-in always creates its store and never uses transactions, so both settings
// are accepted and have no further effect.
package com.sleepycat.je;

public class EnvironmentConfig {

  public void setAllowCreate(boolean allowCreate) {
  }

  public void setTransactional(boolean transactional) {
  }

}
