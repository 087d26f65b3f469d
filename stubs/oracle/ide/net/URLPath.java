// Stand-in for the host's URL helpers, written for oracle.mof.index: see README.
// An ordered list of URLs.
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class URLPath implements Iterable<URL> {

  private final ArrayList<URL> m_urls;

  public URLPath(URL... urls) {
    m_urls = new ArrayList<>(Arrays.asList(urls));
  }

  public URLPath(URLPath path) {
    m_urls = new ArrayList<>(path.m_urls);
  }

  public int size() {
    return m_urls.size();
  }

  @Override
  public Iterator<URL> iterator() {
    return m_urls.iterator();
  }

}
