/*
 * Exercises ResourceManager over a root folder holding a.txt and sub/b.txt. Resource sets walk a
 * URLPath and visit each file's Resource, createURL maps ids back to URLs, and the store keeps
 * those ids across a reopen. visit() records each resource's URL and id in m_visited, which the
 * tests compare after reopening, deleting a file or visiting again.
 */
package oracle.mof.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import oracle.ide.net.URLPath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceManagerTest {

  @TempDir
  File m_dir;

  private File m_root;
  private BDBEnvironment m_env;
  private ResourceManager m_manager;
  /**
   * The URL and id of each resource visited.
   */
  private final Map<URL,Long> m_visited = new HashMap<>();

  @BeforeEach
  void open() throws IOException {
    // Canonical, so the URLs that url() builds equal the ones the walk reports.
    m_root = new File(m_dir.getCanonicalFile(), "root");
    new File(m_root, "sub").mkdirs();
    Files.writeString(new File(m_root, "a.txt").toPath(), "a");
    Files.writeString(new File(m_root, "sub/b.txt").toPath(), "b");
    reopen();
  }

  @AfterEach
  void close() {
    m_env.close();
  }

  /**
   * The previous environment is closed first, so its store is written before a new environment
   * over the same folder reads it back.
   */
  private void reopen() {
    if (m_env != null) {
      m_env.close();
    }
    m_env = new BDBEnvironment(new File(m_dir, "store"));
    m_manager = new ResourceManager(m_env, null);
  }

  private void visit(Resource resource) {
    // A later visit of the same URL overwrites its id, so the map holds the last id seen for each
    // URL.
    m_visited.put(resource.getURL(), resource.getId());
  }

  private URL url(String path) throws IOException {
    return new File(m_root, path).toURI().toURL();
  }

  @Test
  void walkStoresEveryFileAndCreatesItsURL() throws IOException {
    ResourceManager.ResourceSet set = m_manager.getResourceSet(new URLPath(url("")));
    set.visit(this::visit);

    // Only files are visited, including the nested one; the folders themselves are not.
    assertEquals(Set.of(url("a.txt"), url("sub/b.txt")), m_visited.keySet());
    for (Map.Entry<URL,Long> e : m_visited.entrySet()) {
      // Both the walked set and the root resource set map each id back to the same URL.
      assertEquals(e.getKey(), set.createURL(e.getValue()));
      assertEquals(e.getKey(), m_manager.getRootResourceSet().createURL(e.getValue()));
    }
  }

  @Test
  void rootsAndIdsSurviveReopenAndGoneFilesAreDeleted() throws IOException {
    m_manager.getResourceSet(new URLPath(url(""))).visit(this::visit);
    Map<URL,Long> before = new HashMap<>(m_visited);
    reopen();
    m_visited.clear();
    ResourceManager.ResourceSet set = m_manager.getResourceSet(new URLPath(url("")));
    set.visit(this::visit);
    // After the reopen, the walk gives the same URLs with the same ids.
    assertEquals(before, m_visited);

    new File(m_root, "sub/b.txt").delete();
    m_visited.clear();
    set.refresh(this::visit);
    assertEquals(Set.of(url("a.txt")), m_visited.keySet());
    // Refreshing after the delete removed b.txt's Resource from the store, so its old id finds no
    // entity and no URL.
    assertNull(m_env.getStore().getPrimaryIndex(Long.class, Resource.class)
                 .get(before.get(url("sub/b.txt"))));
    assertNull(set.createURL(before.get(url("sub/b.txt"))));
  }

  @Test
  void singleFilesAndWalkedRootsAreVisitedAgain() throws IOException {
    m_manager.getResourceSet(new URLPath(url(""))).visit(this::visit);
    Map<URL,Long> walked = new HashMap<>(m_visited);
    m_visited.clear();
    m_manager.visit(this::visit, url("sub/b.txt"));
    // Visiting one file gives the same id that the walk gave it.
    assertEquals(Map.of(url("sub/b.txt"), walked.get(url("sub/b.txt"))), m_visited);

    m_visited.clear();
    m_manager.refresh(this::visit, url(""));
    assertEquals(walked, m_visited);

    // A folder URL is refused for a single visit, and the root resource set cannot be visited at
    // all.
    assertThrows(IllegalArgumentException.class, () -> m_manager.visit(this::visit, url("sub/")));
    assertThrows(UnsupportedOperationException.class,
                 () -> m_manager.getRootResourceSet().visit(this::visit));
  }

  @Test
  void jarContentsAreWalked() throws IOException {
    File jar = new File(m_dir.getCanonicalFile(), "x.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : new String[] { "p/j.txt", "k.txt" }) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes());
      }
    }
    // The root of the jar's contents; each entry's URL is this root followed by the entry name, as
    // the assertion below expects.
    String root = "jar:" + jar.toURI().toURL() + "!/";
    ResourceManager.ResourceSet set = m_manager.getResourceSet(new URLPath(new URL(root)));
    set.visit(this::visit);

    assertEquals(Set.of(new URL(root + "p/j.txt"), new URL(root + "k.txt")), m_visited.keySet());
    for (Map.Entry<URL,Long> e : m_visited.entrySet()) {
      assertEquals(e.getKey(), set.createURL(e.getValue()));
    }
  }

}
