/*
 * Stored object entry, found through its objectId secondary key. That key is MANY_TO_ONE, so many
 * records, even in different resources, may share one id. Equality and hash use only objectId,
 * ignoring the primary id and owner, so such records compare equal.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Persistent
public class IndexedObject extends IndexedElement
{
  @SecondaryKey(relate=Relationship.MANY_TO_ONE)
  private String objectId = "";

  IndexedObject()
  {
    super();
  }

  public IndexedObject(
    String id
  )
  {
    super();

    if(id == null)
    {
      throw new IllegalArgumentException("Missing object id");
    }
    this.objectId = id;
  }

  public int hashCode()
  {
    return objectId.hashCode();
  }

  public boolean equals(
    Object  o
  )
  {
    return o instanceof IndexedObject && objectId.equals(((IndexedObject) o).objectId);
  }

  public String getObjectId()
  {
    return objectId;
  }

  void setObjectId(
    String objectId
  )
  {
    if(objectId == null)
    {
      throw new IllegalArgumentException("Missing objectId");
    }

    this.objectId = objectId;
  }
}
