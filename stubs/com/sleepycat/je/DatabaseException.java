// Stand-in for the embedded object store's failure, written for oracle.mof.index: see README.
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {

  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
