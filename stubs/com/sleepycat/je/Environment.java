// Stand-in for the embedded object store's environment, written for oracle.mof.index: see README.
// It only names the folder that its stores keep their files in; each EntityStore writes its own
// file on its sync and close.
package com.sleepycat.je;

import java.io.File;

public class Environment {

  private final File m_home;

  public Environment(File envHome, EnvironmentConfig config) throws DatabaseException {
    if (!envHome.isDirectory()) {
      throw new DatabaseException(envHome + " is not a directory");
    }
    m_home = envHome;
  }

  public File getHome() {
    return m_home;
  }

  public void sync() throws DatabaseException {
  }

  public void close() throws DatabaseException {
  }

}
