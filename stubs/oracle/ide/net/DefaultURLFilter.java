// Stand-in for the host's URL helpers, written for oracle.mof.index: see README.
// Accepts a URL whose text ends with the given string, so "" accepts every URL.
package oracle.ide.net;

import java.net.URL;

public class DefaultURLFilter implements URLFilter {

  private final String m_suffix;

  public DefaultURLFilter(String suffix) {
    m_suffix = suffix;
  }

  @Override
  public boolean accept(URL url) {
    return url.toString().endsWith(m_suffix);
  }

}
