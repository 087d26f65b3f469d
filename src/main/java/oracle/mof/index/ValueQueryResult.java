/*
 * Query result that adds a property URI and a matched value to the resource and object id of its
 * base class. Every field takes part in equality, with nulls compared through checkEquals.
 */
package oracle.mof.index;

import java.net.URL;

/**
 * The results of a query for resources containing <code>StringValue</code>s
 * that match a value.
 */
public class ValueQueryResult extends ObjectQueryResult
{
  private String m_propertyURI;
  private String m_value;

  protected ValueQueryResult(URL resource, String objectId, String propertyURI,
      String value)
  {
    super(resource, objectId);
    // The value must be non-null, but the property URI may be null.
    if (value == null)
      throw new IllegalArgumentException("Missing targetId");
    m_propertyURI = propertyURI;
    m_value = value;
  }

  public String getPropertyURI ()
  {
    return m_propertyURI;
  }
  
  public String getValue ()
  {
    return m_value;
  }

  @Override
  public boolean equals (Object o)
  {
    // The casts run only after super.equals has confirmed o has exactly this class, so they cannot
    // fail.
    return super.equals(o) &&
      checkEquals(m_propertyURI, ((ValueQueryResult)o).m_propertyURI) &&
      checkEquals(m_value, ((ValueQueryResult)o).m_value);
  }

  @Override
  public String toString ()
  {
    return super.toString() + ", " + m_propertyURI + ", " + m_value;
  }
}
