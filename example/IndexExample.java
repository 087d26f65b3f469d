// The library's caller: indexes the .idx files below the ROOT URLs into a store in the folder
// STORE, then answers the commands read from standard input:
//   objects ID     the files that define the object ID (ID* for every id that starts with ID)
//   values TEXT    the values with the text TEXT (TEXT* for every text that starts with TEXT)
//   refresh        walks the roots again; the listener prints what changed
// Run: mvn -q -DskipTests package && java -cp target/classes example/IndexExample.java STORE ROOT...

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLPath;
import oracle.mof.index.BDBEnvironment;
import oracle.mof.index.DefaultResourceIndexer;
import oracle.mof.index.IndexContext;
import oracle.mof.index.IndexManager;
import oracle.mof.index.IndexedObject;
import oracle.mof.index.IndexedValue;
import oracle.mof.index.ResourceManager;

public class IndexExample {

  /**
   * Reads lines of the form "object ID", which defines an object, and "value OBJECT PROPERTY TEXT",
   * which adds a value to that object, or to the file itself where OBJECT is "-".
   */
  static class LineIndexer extends DefaultResourceIndexer {

    @Override
    protected void indexImpl(IndexContext context) {
      try {
        URLConnection connection = context.getResource().getURL().openConnection();
        connection.setUseCaches(false);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("object") && words.length == 2) {
              context.add(new IndexedObject(words[1]));
            } else if (words[0].equals("value") && words.length == 4) {
              context.add(new IndexedValue(words[1].equals("-") ? null : words[1], words[2],
                                           words[3]));
            }
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: IndexExample STORE ROOT...");
      System.exit(2);
    }
    BDBEnvironment env = new BDBEnvironment(new File(args[0]));
    IndexManager indexManager = new IndexManager(new ResourceManager(env, null));
    indexManager.addIndexerFactory(".idx", LineIndexer::new);
    indexManager.addIndexListener(event -> System.out.println(
        "event " + event.getURL() + " " + event.getId() + " "
        + Arrays.toString(event.getProperties())));
    URL[] roots = new URL[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      roots[i - 1] = URLFactory.newURL(args[i]);
    }
    IndexManager.QueryContext query = indexManager.createQueryContext(new URLPath(roots), null);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] words = line.trim().split("\\s+", 2);
      String text = words.length > 1 ? words[1] : "";
      boolean range = text.endsWith("*");
      if (range) {
        text = text.substring(0, text.length() - 1);
      }
      switch (words[0]) {
        case "objects":
          query.findObjects(text, range, 1000).forEach(System.out::println);
          break;
        case "values":
          query.findValues(text, range, 1000).forEach(System.out::println);
          break;
        case "refresh":
          indexManager.refresh(roots);
          break;
        default:
          System.out.println("commands: objects ID[*], values TEXT[*], refresh");
      }
    }
    env.close();
  }

}
