/*
 * Stored property URI, plus the id that values refer to through their propertyId. The uri key is
 * ONE_TO_ONE, so a URI can be stored in only one record.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Entity
class IndexedProperty extends BDBElement
{
  @SecondaryKey(relate=Relationship.ONE_TO_ONE)
  private String uri;

  private IndexedProperty()
  {
    super();
  }

  IndexedProperty(
    String    uri
  )
  {
    super();
    if(uri == null)
    {
      throw new IllegalArgumentException("Missing name");
    }

    this.uri = uri;
  }

  public String getURI()
  {
    return uri;
  }
}
