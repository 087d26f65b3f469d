/*
 * Index record for one Resource, linked by resourceId; deleting that Resource deletes this record
 * and, through owner cascades, everything it owns. A lastModified of 0 means dirty.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Persistent
public class IndexedResource extends IndexedElement
{
  @SecondaryKey(onRelatedEntityDelete=DeleteAction.CASCADE,
                relate=Relationship.MANY_TO_ONE,
                relatedEntity=Resource.class)
  private long resourceId;
  private long lastModified;
  /**
   * Java transient, so the store never saves it and it starts false; any setLastModified call sets
   * it, markDirty included, and hasUpdates reports it.
   */
  private transient boolean m_updated;

  private IndexedResource()
  {
    super();
  }

  IndexedResource(
    long    resourceId
  )
  {
    super();

    this.resourceId = resourceId;
  }

  public long getResource()
  {
    return resourceId;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public void setLastModified(
    long lastModified
  )
  {
    m_updated = true;
    this.lastModified = lastModified;
  }

  public boolean isDirty()
  {
    return lastModified == 0;
  }

  public void markDirty()
  {
    setLastModified(0);
  }

  boolean hasUpdates()
  {
    return m_updated;
  }
}
