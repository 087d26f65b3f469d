// Stand-in for the host's URL helpers, written for oracle.mof.index: see README.
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

public class URLFactory {

  public static URL newURL(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The name inside the folder; a '/' is added to the folder's URL when it lacks one.
   */
  public static URL newURL(URL folder, String name) {
    String text = folder.toString();
    return newURL(text.endsWith("/") ? text + name : text + "/" + name);
  }

}
