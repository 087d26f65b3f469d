/*
 * Drives IndexManager end to end over .idx files in a temporary folder. A LineIndexer counts its
 * runs and turns each line into an object or a value, and a listener records each event as a
 * string. Each test writes files, opens a query context over the root folder, and checks query
 * results, event strings and index counts. open() builds a fresh environment and manager before
 * each test and close() closes the environment; tests also call both directly to reopen the store.
 */
package oracle.mof.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ide.net.DefaultURLFilter;
import oracle.ide.net.URLPath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {

  @TempDir
  File m_dir;

  private BDBEnvironment m_env;
  private IndexManager m_manager;
  /**
   * Kept in a field so the very same factory can be added, removed and refused as a duplicate in
   * registrationErrorsAndRemovedFactories.
   */
  private final ResourceIndexerFactory m_factory = LineIndexer::new;
  /**
   * Kept in a field because the duplicate add and the second remove must use the identical
   * listener instance.
   */
  private final IndexListener m_listener = this::update;
  /**
   * Counts indexImpl runs, so a test can tell how many files were indexed; open() does not reset
   * it, so the count spans a reopen.
   */
  private int m_indexed;
  private final List<String> m_events = new ArrayList<>();

  /**
   * Reads lines "object ID" and "value OBJECT PROPERTY TEXT", "-" as OBJECT for the file itself.
   */
  private class LineIndexer extends DefaultResourceIndexer {

    @Override
    protected void indexImpl(IndexContext context) {
      m_indexed++;
      try (InputStream in = context.getResource().getURL().openStream()) {
        // Splits on "\n" to match how write() joins the lines, and words on single spaces with no
        // trimming. Any line that does not start with "object" is read as a value and needs four
        // words.
        for (String line : new String(in.readAllBytes()).split("\n")) {
          String[] words = line.split(" ");
          if (words[0].equals("object")) {
            context.add(new IndexedObject(words[1]));
          } else {
            // "-" becomes a null object, a value on the file itself, which results print as
            // "null".
            context.add(new IndexedValue(words[1].equals("-") ? null : words[1], words[2],
                                         words[3]));
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

  }

  /**
   * Builds "URL id [properties]", the form the refresh and reprocess tests compare against.
   */
  private void update(IndexEvent event) {
    m_events.add(event.getURL() + " " + event.getId() + " "
                 + Arrays.toString(event.getProperties()));
  }

  @BeforeEach
  void open() {
    m_env = new BDBEnvironment(new File(m_dir, "store"));
    m_manager = new IndexManager(new ResourceManager(m_env, null));
    m_manager.addIndexerFactory(".idx", m_factory);
    m_manager.addIndexListener(m_listener);
  }

  @AfterEach
  void close() {
    m_env.close();
  }

  /**
   * Writes the file below the folder root; a file written again gets a later modification time.
   */
  private URL write(String path, String... lines) throws IOException {
    // Built from the canonical folder, as root() is, so that the URLs returned here equal those in
    // the results under root().
    File file = new File(m_dir.getCanonicalFile(), path);
    long previous = file.lastModified();
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), String.join("\n", lines));
    // previous is 0 for a new file; a rewrite gets its old time plus 2000 ms, so its modification
    // time differs even when both writes fall within the same second.
    if (previous != 0) {
      file.setLastModified(previous + 2000);
    }
    return file.toURI().toURL();
  }

  private URL root() throws IOException {
    return new File(m_dir.getCanonicalFile(), "root").toURI().toURL();
  }

  private IndexManager.QueryContext query() throws IOException {
    return m_manager.createQueryContext(new URLPath(root()), null);
  }

  /**
   * Each result's toString gives "URL, id" for objects and "URL, object, property, text" for
   * values.
   */
  private static List<String> strings(List<? extends ObjectQueryResult> results) {
    List<String> strings = new ArrayList<>();
    results.forEach(result -> strings.add(result.toString()));
    return strings;
  }

  @Test
  void findObjectsGivesExactOrPrefixMatchesInsideThePathAndFilter() throws IOException {
    URL a = write("root/a.idx", "object A", "object AB");
    URL b = write("root/sub/b.idx", "object B", "object BA");
    write("other/o.idx", "object A");
    // Indexes the folder "other", so the store also holds an object A from o.idx; the exact match
    // below must still give only a.idx's A, because the query path is root.
    m_manager.createQueryContext(new URLPath(new File(m_dir, "other").toURI().toURL()), null);
    IndexManager.QueryContext query = query();

    // An exact "A" leaves out AB, a prefix "A" takes both, and the filter "b.idx" with an empty
    // prefix gives every object of b.idx and nothing else.
    assertEquals(List.of(a + ", A"), strings(query.findObjects("A", false, 10)));
    assertEquals(List.of(a + ", A", a + ", AB"), strings(query.findObjects("A", true, 10)));
    assertEquals(List.of(b + ", B", b + ", BA"),
                 strings(m_manager.createQueryContext(new URLPath(root()),
                     new DefaultURLFilter("b.idx")).findObjects("", true, 10)));
  }

  @Test
  void findObjectsGivesNothingForMoreThanMaxCountEntries() throws IOException {
    write("root/a.idx", "object A1", "object A2", "object A3");
    IndexManager.QueryContext query = query();

    // Three matches with a maximum of three give all three; with a maximum of two, the result is
    // an empty list, not the first two.
    assertEquals(3, query.findObjects("A", true, 3).size());
    assertEquals(List.of(), query.findObjects("A", true, 2));
  }

  @Test
  void queryContextNeedsAPath() {
    // Both a null path and an empty URLPath are refused.
    assertThrows(IllegalArgumentException.class, () -> m_manager.createQueryContext(null, null));
    assertThrows(IllegalArgumentException.class,
                 () -> m_manager.createQueryContext(new URLPath(), null));
  }

  @Test
  void findValuesIsLimitedToTheKnownPropertiesGiven() throws IOException {
    URL a = write("root/a.idx", "object A", "value A name x", "value A title x",
                  "value - kind xy");
    IndexManager.QueryContext query = query();

    // The prefix "x" matches both "x" and "xy", including the value on the file itself.
    assertEquals(List.of(a + ", A, name, x", a + ", A, title, x", a + ", null, kind, xy"),
                 strings(query.findValues("x", true, 10)));
    // Names that are not known are ignored when a known one is also given; given alone, they give
    // no results rather than all of them.
    assertEquals(List.of(a + ", A, title, x"),
                 strings(query.findValues("x", false, 10, "title", "unknown")));
    assertEquals(List.of(), query.findValues("x", false, 10, "unknown"));
  }

  @Test
  void refreshReindexesChangedFilesOnlyAndTellsListeners() throws IOException {
    URL a = write("root/a.idx", "object A");
    write("root/b.idx", "object B", "value B ref A", "value B other A");
    write("root/c.idx", "object C");
    IndexManager.QueryContext query = query();
    // Creating the first query context indexed each of the three files once.
    assertEquals(3, m_indexed);

    // In b.idx, "ref A" stays, "other" now points to AA instead of A, and "more A" is new; c.idx
    // is deleted.
    write("root/b.idx", "object B", "value B ref A", "value B other AA", "value B more A");
    new File(m_dir, "root/c.idx").delete();
    m_manager.refresh(root());

    // Only b.idx was indexed again: a.idx is unchanged and c.idx is gone.
    assertEquals(4, m_indexed);
    // One event for object A in a.idx, naming the properties whose references to A changed, other
    // lost and more gained; the unchanged ref is not named.
    assertEquals(List.of(a + " A [more, other]"), m_events);
    assertEquals(List.of(), query.findObjects("C", false, 10));
  }

  @Test
  void reprocessReindexesTheNamedFilesAndTellsListeners() throws IOException {
    URL a = write("root/a.idx", "object A");
    URL b = write("root/b.idx", "object B");
    IndexManager.QueryContext query = query();

    write("root/b.idx", "object B", "value B ref A");
    // b.idx is named explicitly, and the listener hears about A, which b.idx now refers to through
    // ref.
    m_manager.reprocess(b);

    assertEquals(List.of(a + " A [ref]"), m_events);
    assertEquals(List.of(b + ", B, ref, A"), strings(query.findValues("A", false, 10)));
  }

  @Test
  void indexedObjectsAreReadBackAfterReopenWithoutReindexing() throws IOException {
    URL a = write("root/a.idx", "object A");
    query();
    close();
    open();

    assertEquals(List.of(a + ", A"), strings(query().findObjects("A", false, 10)));
    // Still one run after reopening: the query found A from the stored index, without indexing
    // a.idx again.
    assertEquals(1, m_indexed);
  }

  @Test
  void registrationErrorsAndRemovedFactories() throws IOException {
    // A second add of the same factory for ".idx" or of the same listener is refused with
    // IllegalStateException, and so is removing a listener that is not registered; null arguments
    // give IllegalArgumentException.
    assertThrows(IllegalStateException.class, () -> m_manager.addIndexerFactory(".idx", m_factory));
    assertThrows(IllegalStateException.class, () -> m_manager.addIndexListener(m_listener));
    assertThrows(IllegalArgumentException.class, () -> m_manager.addIndexerFactory(null, m_factory));
    assertThrows(IllegalArgumentException.class, () -> m_manager.addIndexListener(null));
    m_manager.removeIndexListener(m_listener);
    assertThrows(IllegalStateException.class, () -> m_manager.removeIndexListener(m_listener));

    m_manager.removeIndexerFactory(".idx", m_factory);
    m_manager.addIndexerFactory(".idx", m_factory);
    // After removal by extension and then by factory alone, ".idx" has no indexer, so a new a.idx
    // yields no objects.
    m_manager.removeIndexerFactory(m_factory);
    write("root/a.idx", "object A");
    assertEquals(List.of(), query().findObjects("A", false, 10));
  }

}
