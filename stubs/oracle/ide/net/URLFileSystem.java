// Stand-in for the host's URL helpers, written for oracle.mof.index: see README.
// Works on file: URLs and on jar URLs (jar:file:/x.jar!/path). A child's URL is its folder's URL
// text with its name appended, a '/' after a folder's name.
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class URLFileSystem {

  public static class FileInfo {

    private final URL m_url;
    private final boolean m_directory;
    private final long m_lastModified;
    private final long m_length;

    FileInfo(URL url, boolean directory, long lastModified, long length) {
      m_url = url;
      m_directory = directory;
      m_lastModified = lastModified;
      m_length = length;
    }

    public URL getURL() {
      return m_url;
    }

    public boolean isDirectory() {
      return m_directory;
    }

    public long lastModified() {
      return m_lastModified;
    }

    public long length() {
      return m_length;
    }

  }

  public static boolean isDirectoryPath(URL url) {
    return url.getPath().endsWith("/");
  }

  /**
   * The last segment of the path, without a trailing '/'.
   */
  public static String getFileName(URL url) {
    String path = url.getPath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The file name's ending from its last '.', the dot included, else "".
   */
  public static String getSuffix(URL url) {
    String name = getFileName(url);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot);
  }

  /**
   * The folder that holds the URL, ending in '/'; null for file:/ and for a jar's own root.
   */
  public static URL getParent(URL url) {
    String text = url.toString();
    int rootEnd = isJar(url) ? text.indexOf("!/") + 2 : text.indexOf('/') + 1;
    if (text.length() <= rootEnd) {
      return null;
    }
    // The last character is dropped, so that a folder's own trailing '/' is passed over.
    return URLFactory.newURL(text.substring(0, text.lastIndexOf('/', text.length() - 2) + 1));
  }

  /**
   * A file: URL gets its canonical path, a trailing '/' kept; other URLs stay as given.
   */
  public static URL canonicalize(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return url;
    }
    try {
      String path = new File(url.getPath()).getCanonicalPath();
      if (isDirectoryPath(url) && !path.endsWith("/")) {
        path += "/";
      }
      return URLFactory.newURL("file:" + path);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static long lastModified(URL url) {
    if (isJar(url)) {
      ZipEntry entry = jarEntry(url);
      return entry == null ? 0 : entry.getTime();
    }
    return new File(url.getPath()).lastModified();
  }

  public static long getLength(URL url) {
    if (isJar(url)) {
      ZipEntry entry = jarEntry(url);
      return entry == null ? 0 : entry.getSize();
    }
    return new File(url.getPath()).length();
  }

  /**
   * The entries directly in the folder that the filter accepts; in a jar, the folders implied by
   * deeper entries too. Null when the folder does not exist.
   */
  public static FileInfo[] ls(URL folder, URLFilter filter) {
    URL directory = URLFactory.newURL(folder, "");
    String text = directory.toString();
    ArrayList<FileInfo> infos = new ArrayList<>();
    if (isJar(folder)) {
      String prefix = entryName(directory);
      LinkedHashMap<String,FileInfo> children = new LinkedHashMap<>();
      boolean exists = prefix.isEmpty();
      try (ZipFile jar = new ZipFile(jarFile(folder))) {
        for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
          ZipEntry entry = e.nextElement();
          if (!entry.getName().startsWith(prefix)) {
            continue;
          }
          exists = true;
          String rest = entry.getName().substring(prefix.length());
          int slash = rest.indexOf('/');
          if (slash < 0) {
            children.put(rest, new FileInfo(URLFactory.newURL(text + rest), false,
                                            entry.getTime(), entry.getSize()));
          } else if (slash > 0) {
            String name = rest.substring(0, slash + 1);
            children.putIfAbsent(name, new FileInfo(URLFactory.newURL(text + name), true,
                                                    entry.getTime(), 0));
          }
        }
      } catch (IOException e) {
        return null;
      }
      if (!exists) {
        return null;
      }
      infos.addAll(children.values());
    } else {
      File[] files = new File(folder.getPath()).listFiles();
      if (files == null) {
        return null;
      }
      for (File file : files) {
        URL url = URLFactory.newURL(text + file.getName() + (file.isDirectory() ? "/" : ""));
        infos.add(new FileInfo(url, file.isDirectory(), file.lastModified(), file.length()));
      }
    }
    infos.removeIf(info -> !filter.accept(info.getURL()));
    return infos.toArray(new FileInfo[infos.size()]);
  }

  private static boolean isJar(URL url) {
    return "jar".equals(url.getProtocol());
  }

  /**
   * The jar file of a jar URL, whose path is the jar's own URL, "!/" and the entry's name.
   */
  private static File jarFile(URL url) {
    String path = url.getPath();
    return new File(URLFactory.newURL(path.substring(0, path.indexOf("!/"))).getPath());
  }

  private static String entryName(URL url) {
    String path = url.getPath();
    return path.substring(path.indexOf("!/") + 2);
  }

  private static ZipEntry jarEntry(URL url) {
    try (ZipFile jar = new ZipFile(jarFile(url))) {
      return jar.getEntry(entryName(url));
    } catch (IOException e) {
      return null;
    }
  }

}
