/*
 * Opens a non-transactional Berkeley DB JE environment in the given directory, creating the
 * directory when absent. It also opens a deferred-write entity store named oracle.mof.index, with
 * a string-keyed index of name/value properties. Callers read and write properties through
 * getBDBValue and setBDBValue, and both log database failures instead of throwing. sync flushes
 * the store and then the environment, and close syncs and closes both in that order.
 */
package oracle.mof.index;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Berkeley DB Environment using JE.
 */

public class BDBEnvironment {

  //
  // Member variables
  //

  // Platform resources
  private Environment m_env;
  private EntityStore m_store;
  private PrimaryIndex<String, BDBProperty> m_bdbPropertyIndex;


  //
  // Constructors
  //

  public BDBEnvironment(File bdbHome) throws DatabaseException {

    if (bdbHome == null) {
      throw new IllegalArgumentException("Missing bdb home");
    }
    // An existing path must be a directory, while a missing one is created along with its parents;
    // failing to create it is rejected.
    if (bdbHome.exists()) {
      if (!bdbHome.isDirectory()) {
        throw new IllegalArgumentException("bdb home is not directory");
      }
    } else {
      if (!bdbHome.mkdirs()) {
        throw new IllegalArgumentException("Couldn't create bdb home");
      }
    }

    EnvironmentConfig envConfig = new EnvironmentConfig();
    envConfig.setAllowCreate(true);
    envConfig.setTransactional(false);
    m_env = new Environment(bdbHome, envConfig);

    StoreConfig storeConfig = new StoreConfig();
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(false);
    // With deferred writes, changes may not reach disk until sync or close is called.
    storeConfig.setDeferredWrite(true);
    m_store = new EntityStore(m_env, "oracle.mof.index", storeConfig);
    m_bdbPropertyIndex = m_store.getPrimaryIndex(String.class, BDBProperty.class);
  }


  //
  // Accessor API
  //

  public EntityStore getStore() {
    return m_store;
  }


  //
  // Public API
  //

  public String getBDBValue(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Missing name");
    }
    try {
      BDBProperty p = m_bdbPropertyIndex.get(name);
      // An absent name and a failed fetch both yield null, so callers cannot tell the two apart.
      return p == null ? null : p.getValue();
    } catch (DatabaseException de) {
      Logger.getLogger("oracle.mof.index").log(Level.SEVERE, 
                                               "Property fetch failed", de);
    }
    return null;
  }

  public void setBDBValue(String name, String value) {
    if (name == null) {
      throw new IllegalArgumentException("Missing name");
    }
    if (value == null) {
      throw new IllegalArgumentException("Missing value");
    }
    try {
      // Writing a name that already exists replaces its earlier value.
      m_bdbPropertyIndex.put(new BDBProperty(name, value));
    } catch (DatabaseException de) {
      Logger.getLogger("oracle.mof.index").log(Level.SEVERE, 
                                               "Property store failed", de);
    }
  }

  public void sync() {
    try {
      m_store.sync();
      m_env.sync();
    } catch (DatabaseException de) {
      Logger.getLogger("oracle.mof.index").log(Level.SEVERE, 
                                               "Sync failed", de);
    }
  }

  public void close() {
    try {
      // The store is synced and closed before the environment it was opened on. A logged exception
      // skips every later step.
      m_store.sync();
      m_store.close();
      m_env.sync();
      m_env.close();
    } catch (DatabaseException de) {
      Logger.getLogger("oracle.mof.index").log(Level.SEVERE, 
                                               "Close failed", de);
    }
  }

}
