// Stand-in for the host's URL helpers, written for oracle.mof.index: see README.
package oracle.ide.net;

import java.net.URL;

public interface URLFilter {

  boolean accept(URL url);

}
