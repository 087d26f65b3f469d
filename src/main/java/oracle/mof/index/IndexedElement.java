/*
 * Base persistent record for resources, objects and values. Its owner is a foreign key to another
 * element, and deleting an owner cascades to every element it owns; resources leave it null.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Entity
public abstract class IndexedElement extends BDBElement
{
  @SecondaryKey(onRelatedEntityDelete=DeleteAction.CASCADE,
                relate=Relationship.MANY_TO_ONE,
                relatedEntity=IndexedElement.class)
  private Long owner;

  IndexedElement()
  {
    super();
  }

  public Long getOwner()
  {
    return owner;
  }

  void setOwner(
    long owner
  )
  {
    this.owner = owner;
  }
}
