/*
 * Event fired with an IndexManager as its source, carrying a URL, an id and optional property
 * names. The URL and id are required, while the property names are kept as given.
 */
package oracle.mof.index;

import java.net.URL;
import java.util.EventObject;

/**
 * A IndexEvent represents an update event fired by an IndexManager.
 */

public class IndexEvent extends EventObject {

  //
  // Member variables
  //

  private URL m_url;
  private String m_id;
  private String[] m_properties;


  //
  // Constructors
  //

  public IndexEvent(IndexManager source, URL url, String id, 
                    String... properties) {
    super(source);

    if (url == null) {
      throw new IllegalArgumentException("Missing url");
    }
    if (id == null) {
      throw new IllegalArgumentException("Missing id");
    }
    m_url = url;
    m_id = id;
    // The varargs array is stored and returned as is, and it is empty when no property names are
    // passed.
    m_properties = properties;
  }

  //
  // Accessor API
  //

  @Override
  public IndexManager getSource() {
    return (IndexManager) super.getSource();
  }

  public URL getURL() {
    return m_url;
  }

  public String getId() {
    return m_id;
  }

  public String[] getProperties() {
    return m_properties;
  }

}
