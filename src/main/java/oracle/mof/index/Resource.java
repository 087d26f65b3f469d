package oracle.mof.index;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.net.URL;

/**
 * Common base class for all database resource types.
 */
@Entity
public class Resource extends BDBElement
{
  /**
   * Null for the root and trash resources, which are created without an owner. Deleting an owner
   * cascades to every resource under it.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Resource.class,
      onRelatedEntityDelete = DeleteAction.CASCADE)
  private Long owner;

  /**
   * For children of the root resource this is a full URL; below that it is a file name, with "/"
   * appended for directories.
   */
  private String name = "";

  /**
   * The top 48 bits of this field hold the last-modified time of the resource,
   * and the bottom 16 bits hold the low 16 bits of the file length.
   */
  private long lastModified;

  /**
   * Set only when the resource is visited, just before the visitor is called; null after a plain
   * load.
   */
  private transient URL m_url;

  private Resource ()
  {
  }

  Resource (String name)
  {
    if (name == null)
      throw new IllegalArgumentException("Missing name");
    this.name = name;
  }

  public Long getOwner ()
  {
    return owner;
  }

  void setOwner (long owner)
  {
    this.owner = owner;
  }

  public String getName ()
  {
    return name;
  }

  void setName (String name)
  {
    if (name == null)
      throw new IllegalArgumentException("Missing name");
    this.name = name;
  }

  public long getLastModified ()
  {
    return lastModified;
  }

  public void setLastModified (long lastModified)
  {
    this.lastModified = lastModified;
  }

  public URL getURL ()
  {
    return m_url;
  }

  void setURL (URL url)
  {
    if (url == null)
      throw new IllegalArgumentException("Missing url");
    m_url = url;
  }
}
