package oracle.mof.index;

import java.net.URL;

/**
 * The results of a query for all resources containing a specified object.
 */
public class ObjectQueryResult
{
  /**
   * resource is required; objectId may be null, which equals and checkEquals treat as a valid
   * value.
   */
  private URL m_resource;
  private String m_objectId;

  protected ObjectQueryResult (URL resource, String objectId)
  {
    if (resource == null)
      throw new IllegalArgumentException("Missing resource");
    m_resource = resource;
    m_objectId = objectId;
  }

  /**
   * Get the URL for the resource containing the indexed object.
   */
  public URL getResource ()
  {
    return m_resource;
  }

  /**
   * Get the ID of the object for which the query ran.
   */
  public String getObjectId ()
  {
    return m_objectId;
  }

  @Override
  public boolean equals (Object o)
  {
    // Requires the exact same class, so an ObjectQueryResult never equals a ValueQueryResult with
    // the same resource and object id.
    if (o != null && o.getClass() == getClass())
    {
      ObjectQueryResult oqr = (ObjectQueryResult)o;
      return m_resource.equals(oqr.m_resource) &&
        checkEquals(m_objectId, oqr.m_objectId);
    }
    return false;
  }

  /**
   * <code>true</code> if o1 and o2 are both non-<code>null</code> and equal, or
   * both <code>null</code>.
   */
  protected boolean checkEquals (Object o1, Object o2)
  {
    if (o1 == null)
      return o2 == null;
    else
      return o1.equals(o2);
  }

  @Override public String toString ()
  {
    return m_resource + ", " + m_objectId;
  }
}
