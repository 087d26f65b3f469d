/*
 * Checks that a BDBEnvironment keeps named settings across a close and reopen, with a later set of
 * a name replacing the earlier value, and that it refuses null arguments and a plain file as its
 * home with IllegalArgumentException.
 */
package oracle.mof.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BDBEnvironmentTest {

  @TempDir
  File m_dir;

  @Test
  void settingsAreReplacedAndReadBackAfterReopen() {
    // A home two folders deep that does not exist yet; the test expects the constructor to accept
    // it.
    File home = new File(m_dir, "a/b");
    BDBEnvironment env = new BDBEnvironment(home);
    env.setBDBValue("x", "1");
    env.setBDBValue("x", "2");
    env.setBDBValue("y", "3");
    // Closing before reopening means the settings asserted below must come back from what was
    // stored, not from the first object.
    env.close();

    env = new BDBEnvironment(home);
    assertEquals("2", env.getBDBValue("x"));
    assertEquals("3", env.getBDBValue("y"));
    // A name never set gives null rather than an exception.
    assertNull(env.getBDBValue("z"));
    env.close();
  }

  @Test
  void missingArgumentsAndPlainFilesAreRejected() throws IOException {
    File plain = new File(m_dir, "plain");
    plain.createNewFile();
    assertThrows(IllegalArgumentException.class, () -> new BDBEnvironment(null));
    assertThrows(IllegalArgumentException.class, () -> new BDBEnvironment(plain));

    BDBEnvironment env = new BDBEnvironment(new File(m_dir, "store"));
    assertThrows(IllegalArgumentException.class, () -> env.getBDBValue(null));
    assertThrows(IllegalArgumentException.class, () -> env.setBDBValue(null, "v"));
    assertThrows(IllegalArgumentException.class, () -> env.setBDBValue("n", null));
    env.close();
  }

}
