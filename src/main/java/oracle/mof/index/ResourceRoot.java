/*
 * Persistent entity, keyed by a URL string, that maps a top-level URL to a Resource id. It also
 * holds a transient in-memory tree of roots nested by URL prefix, which is not stored and is
 * rebuilt after loading. addChild keeps each root under its closest enclosing root. The
 * initialised flag spreads from a root to every root below it.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Persistent state that stores the mapping between a file URL and a Resource
 * for the top level of the resource tree.
 */
@Entity
class ResourceRoot implements Comparable<ResourceRoot>
{
  @PrimaryKey
  private String url;

  /**
   * One root per Resource; deleting that Resource aborts while this root still refers to it.
   */
  @SecondaryKey(relate = Relationship.ONE_TO_ONE, relatedEntity = Resource.class,
      onRelatedEntityDelete = DeleteAction.ABORT)
  private Long resourceId;

  private long lastAccess;

  /**
   * Never stored, so a root loaded from the store starts uninitialised and detached until addChild
   * places it.
   */
  private transient boolean m_initialised;
  private transient ResourceRoot m_parent;
  private transient TreeSet<ResourceRoot> m_children = 
      new TreeSet<ResourceRoot>();
  /**
   * A live read-only view, so callers see later addChild changes but cannot modify the set.
   */
  private transient Collection<ResourceRoot> m_readOnlyChildren = 
      Collections.unmodifiableCollection(m_children);

  ResourceRoot (String url)
  {
    if (url == null)
      throw new IllegalArgumentException("Missing url");
    this.url = url;
  }

  private ResourceRoot ()
  {
  }

  public String getURL ()
  {
    return url;
  }

  public Long getResourceId ()
  {
    return resourceId;
  }

  public void setResourceId (long resourceId)
  {
    this.resourceId = resourceId;
  }

  public long getLastAccess ()
  {
    return lastAccess;
  }

  public void setLastAccess (long lastAccess)
  {
    this.lastAccess = lastAccess;
  }

  public boolean isInitialised ()
  {
    return m_initialised;
  }

  /**
   * Recurses through the whole subtree, so clearing a root also clears every nested root.
   */
  public void setInitialised (boolean initialised)
  {
    m_initialised = initialised;
    for (ResourceRoot child : m_children)
    {
      child.setInitialised(initialised);
    }
  }

  public ResourceRoot getParent ()
  {
    return m_parent;
  }

  private void setParent (ResourceRoot parent)
  {
    m_parent = parent;
  }

  public Collection<ResourceRoot> getChildren ()
  {
    return m_readOnlyChildren;
  }

  public void addChild (ResourceRoot child)
  {
    if (child == null)
      throw new IllegalArgumentException("Missing child");
    // A plain string prefix test: "file:/p/" accepts "file:/p/a/" but also "file:/pq/".
    if (!child.getURL().startsWith(url))
      throw new IllegalArgumentException(child + " is not child of " + this);
    if (m_initialised)
    {
      child.setInitialised(true);
    }
    // Existing children that fall under the new child are moved beneath it; adding "file:/p/a/" to
    // a root holding "file:/p/a/b/" makes b a child of a. Removal goes through the iterator so the
    // TreeSet is not modified mid-iteration.
    final Iterator<ResourceRoot> children = m_children.iterator();
    while (children.hasNext())
    {
      final ResourceRoot childRoot = children.next();
      if (childRoot.getURL().startsWith(child.getURL()))
      {
        children.remove();
        child.addChild(childRoot);
      }
    }
    m_children.add(child);
    child.setParent(this);
  }

  @Override public String toString ()
  {
    return url;
  }

  /**
   * The TreeSet of children relies on this ordering, so two roots with equal URLs count as one
   * child.
   */
  @Override public int compareTo (ResourceRoot o)
  {
    return url.compareTo(o.url);
  }
}
