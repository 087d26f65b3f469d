/*
 * Stores one string value of a property, as a Berkeley DB persistent class with secondary keys on
 * both the property id and the value, so records can be looked up by either. The object and
 * property URIs are transient: the public constructor sets them, but a record read back from the
 * store lacks them. propertyId is set only through the package-private setter. Equality and
 * hashing use only the owner id, property id and value.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Persistent
public class IndexedValue extends IndexedElement 
{
  private transient String m_objectURI;

  /**
   * The store aborts deleting an IndexedProperty while any value still refers to its id.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = IndexedProperty.class,
      onRelatedEntityDelete = DeleteAction.ABORT)
  private long propertyId;

  private transient String m_propertyURI;

  /**
   * Many records may share one value; the "" default keeps it non-null for hashCode and equals
   * after the no-argument constructor.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private String value = "";

  IndexedValue ()
  {
  }

  public IndexedValue (String objectURI, String propertyURI, String value)
  {
    if (propertyURI == null)
      throw new IllegalArgumentException("Missing property uri");
    if (value == null)
      throw new IllegalArgumentException("Missing value uri");
    m_objectURI = objectURI;
    m_propertyURI = propertyURI;
    this.value = value;
  }

  @Override public int hashCode ()
  {
    // A null owner counts as 0 and the long sum is cut to int; owner 2, property 3 and value "a"
    // (hash 97) give 102.
    return (int)((getOwner() == null ? 0L : getOwner().longValue()) +
        propertyId + value.hashCode());
  }

  @Override public boolean equals (Object o)
  {
    if (o instanceof IndexedValue)
    {
      IndexedValue iv = (IndexedValue)o;
      final long owner = getOwner() == null ? 0L : getOwner().longValue();
      final long ivOwner = iv.getOwner() == null ? 0L : iv.getOwner()
          .longValue();
      return owner == ivOwner && propertyId == iv.propertyId &&
          value.equals(iv.value);
    }
    return false;
  }

  public String getObjectURI ()
  {
    return m_objectURI;
  }

  public long getPropertyId ()
  {
    return propertyId;
  }

  void setPropertyId (long propertyId)
  {
    this.propertyId = propertyId;
  }

  public String getPropertyURI ()
  {
    return m_propertyURI;
  }

  public String getValue ()
  {
    return value;
  }

  void setValue (String value)
  {
    if (value == null)
      throw new IllegalArgumentException("Missing value");
    this.value = value;
  }
}
