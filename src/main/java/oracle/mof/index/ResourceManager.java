package oracle.mof.index;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.net.DefaultURLFilter;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFilter;
import oracle.ide.net.URLPath;
import oracle.javatools.util.ArraySortedSet;

/**
 * Keeps track of the resource tree stored in the database and visits the
 * resources below a set of root URLs.
 */
public class ResourceManager 
{
  /**
   * The environment property that holds the id of the root resource.
   */
  public static final String ROOT_PROPERTY = 
      "oracle.mof.index.ResourceManager.Root";

  /**
   * The environment property that holds the id of the trash resource.
   */
  public static final String TRASH_PROPERTY = 
      "oracle.mof.index.ResourceManager.Trash";

  private final BDBEnvironment m_env;
  private final URLFilter m_filter;

  // persistent index state
  private final PrimaryIndex<Long,Resource> m_resourceIndex;
  private final SecondaryIndex<Long,Long,Resource> m_ownerIndex;
  private final PrimaryIndex<String,ResourceRoot> m_rootIndex;

  private final Resource m_rootResource;
  private final Resource m_trashResource;

  private final ResourceSet m_rootResourceSet;

  // transient state
  private final ResourceRoot m_topLevel = new ResourceRoot("");
  /**
   * Built lazily by init(); null means the roots are not loaded yet. Both the URL as given and its
   * canonical directory form map to the same root.
   */
  private HashMap<URL,ResourceRoot> m_urlMap;
  /**
   * Ids of resources on the path to a root. delete() never removes these itself, only recurses
   * into their children.
   */
  private final ArraySortedSet<Long> m_referencedResources =
    new ArraySortedSet<Long>();

  public ResourceManager (BDBEnvironment env, URLFilter filter) throws 
      DatabaseException
  {
    if (env == null)
      throw new IllegalArgumentException("Missing environment");
    m_env = env;
    m_filter = filter == null ? new DefaultURLFilter("") : filter;
    m_resourceIndex = env.getStore().getPrimaryIndex(Long.class, 
        Resource.class);
    m_ownerIndex = env.getStore().getSecondaryIndex(m_resourceIndex, 
        Long.class, "owner");
    m_rootIndex = env.getStore().getPrimaryIndex(String.class, 
        ResourceRoot.class);
    m_rootResource = getConstantResource(ROOT_PROPERTY);
    m_trashResource = getConstantResource(TRASH_PROPERTY);
    // Maps the root resource to the top-level root tree, so createURL works. Visiting it throws,
    // and so does refresh, because refresh ends in a visit.
    m_rootResourceSet = new ResourceSet()
    {
      @Override public void visit (ResourceVisitor visitor)
      {
        throw new UnsupportedOperationException("Cannot visit everything");
      }
    };
  }

  /**
   * On first use this creates an unnamed, ownerless resource and records its id; later runs load
   * that id. The property is written only after the put succeeds, so it never names an unstored
   * resource.
   */
  private Resource getConstantResource (String property) throws DatabaseException
  {
    final String id = m_env.getBDBValue(property);
    if (id == null)
    {
      final Resource resource = new Resource("");
      m_resourceIndex.put(resource);
      m_env.setBDBValue(property, Long.toString(resource.getId()));
      return resource;
    }
    else
    {
      return m_resourceIndex.get(Long.parseLong(id));
    }
  }

  /**
   * Get the underlying database environment.
   */
  public BDBEnvironment getEnvironment ()
  {
    return m_env;
  }

  /**
   * Get the URLFilter used to select URLs visible to this database.
   */
  public URLFilter getFilter ()
  {
    return m_filter;
  }

  /**
   * Runs once per manager. A read failure is logged and leaves the map partly filled, and it is
   * not retried because the map is already non-null.
   */
  private void init ()
  {
    if (m_urlMap != null)
    {
      return;
    }
    m_urlMap = new HashMap<URL,ResourceRoot>();
    try
    {
      final EntityCursor<ResourceRoot> c = m_rootIndex.entities();
      try
      {
        for (ResourceRoot root : c)
        {
          final URL url = URLFactory.newURL(root.getURL());
          m_urlMap.put(url, root);
        }
      }
      finally
      {
        try
        {
          c.close();
        }
        catch (DatabaseException de)
        {
          Logger.getLogger("oracle.mof.index")
            .log(Level.SEVERE, "Closing cursor failed", de);
        }
      }
    }
    catch (DatabaseException de)
    {
      Logger.getLogger("oracle.mof.index")
        .log(Level.SEVERE, "Root fetch failed", de);
    }
    // Marks each root's resource chain as referenced and rebuilds the transient root tree.
    // addChild re-parents nested roots, so HashMap order does not change the final tree.
    for (Map.Entry<URL,ResourceRoot> e : m_urlMap.entrySet())
    {
      final URL url = e.getKey();
      final ResourceRoot root = e.getValue();
      this.findOrCreateResource(url, url.getProtocol(), true);
      this.updateRootTree(url, url.getProtocol(), root);
    }
  }

  /**
   * Get a ResourceSet that contains all known top level resources.
   */
  public ResourceSet getRootResourceSet ()
  {
    return m_rootResourceSet;
  }

  /**
   * Get a ResourceSet that contains the specified top level resources.
   */
  public ResourceSet getResourceSet (URLPath path)
  {
    if (path == null)
      throw new IllegalArgumentException("Missing path");
    return new ResourceSet(path);
  }

  /**
   * With create false this returns the root or null and caches nothing. With create true the root
   * is stored, and both the given URL and the canonical URL are cached.
   */
  private ResourceRoot find (URL url, boolean create) 
  {
    if (url == null)
      throw new IllegalArgumentException("Missing url");
    this.init();
    ResourceRoot root = m_urlMap.get(url);
    if (root != null)
    {
      return root;
    }
    // Canonicalise and force a directory path, so a URL with and without a trailing slash shares
    // one root.
    URL canonURL = this.canonicalise(url);
    if (!URLFileSystem.isDirectoryPath(canonURL))
    {
      canonURL = URLFactory.newURL(canonURL, "");
    }
    root = m_urlMap.get(canonURL);
    if (!create)
    {
      return root;
    }
    if (root == null)
    {
      final String protocol = url.getProtocol();
      root = new ResourceRoot(canonURL.toString());
      root.setResourceId(this.findOrCreateResource(canonURL, protocol, true)
        .getId());
      this.updateRootTree(canonURL, protocol, root);
      m_urlMap.put(canonURL, root);
      try
      {
        m_rootIndex.put(root);
      }
      catch (DatabaseException de)
      {
        Logger.getLogger("oracle.mof.index")
          .log(Level.SEVERE, "Root store failed", de);
      }
    }
    m_urlMap.put(url, root);
    return root;
  }

  /**
   * For jar URLs only the inner URL is canonicalised, and then "jar:" is prefixed again.
   */
  private URL canonicalise (URL url) 
  {
    final String protocol = url.getProtocol();
    if ("jar".equals(protocol))
    {
      return URLFactory.newURL("jar:" + 
          URLFileSystem.canonicalize(URLFactory.newURL(url.getPath())));
    }
    else
    {
      return URLFileSystem.canonicalize(url);
    }
  }

  /**
   * Recurses up through parents until the parent is null or the protocol changes; that point maps
   * to the root resource. Children are found by a linear scan of the owner's children. On a
   * database failure the root resource is returned.
   */
  private Resource findOrCreateResource (URL url, String protocol, 
      boolean addRef) 
  {
    if (url == null || !protocol.equals(url.getProtocol()))
    {
      return m_rootResource;
    }
    final Resource owner = this.findOrCreateResource(
        URLFileSystem.getParent(url), protocol, addRef);
    try
    {
      final long ownerId = owner.getId();
      final EntityCursor<Resource> c = 
          m_ownerIndex.subIndex(ownerId).entities();
      String name;
      if (ownerId == m_rootResource.getId())
      {
        name = url.toString();
      }
      else
      {
        name = URLFileSystem.getFileName(url);
        if (URLFileSystem.isDirectoryPath(url))
        {
          name += "/";
        }
      }
      try
      {
        for (Resource childResource : c)
        {
          if (childResource.getName().equals(name))
          {
            if (addRef)
              m_referencedResources.add(childResource.getId());
            return childResource;
          }
        }
        final Resource createdChild = new Resource(name);
        createdChild.setOwner(ownerId);
        m_resourceIndex.put(createdChild);
        if (addRef)
          m_referencedResources.add(createdChild.getId());
        return createdChild;
      }
      finally
      {
        try
        {
          c.close();
        }
        catch (DatabaseException de)
        {
          Logger.getLogger("oracle.mof.index")
            .log(Level.SEVERE, "Closing cursor failed", de);
        }
      }
    }
    catch (DatabaseException de)
    {
      Logger.getLogger("oracle.mof.index")
        .log(Level.SEVERE, "Creating resource tree failed", de);
      return m_rootResource;
    }
  }

  /**
   * Walks up parent URLs, skipping the root itself, until another known root is found. The root is
   * added under it, or under the top level if there is none.
   */
  private void updateRootTree (URL url, String protocol, ResourceRoot root)
  {
    if (url == null || !protocol.equals(url.getProtocol()))
    {
      m_topLevel.addChild(root);
      return;
    }
    final ResourceRoot parentRoot = m_urlMap.get(url);
    if (parentRoot == null || parentRoot == root)
    {
      this.updateRootTree(URLFileSystem.getParent(url), protocol, root);
    }
    else
    {
      parentRoot.addChild(root);
    }
  }
  
  private boolean isReferencedResource (long resourceId)
  {
    return m_referencedResources.contains(resourceId);
  }

  /**
   * Inform the ResourceManager that a set of resources has changed or that
   * they can not be relied on. Every root that has already been visited is
   * marked dirty, together with its child roots, and is then visited again
   * with the supplied visitor.
   *
   * @param roots The URLs to refresh
   */
  public void refresh (ResourceVisitor visitor, URL...roots)
  {
    refresh(visitor, Arrays.asList(roots));
  }

  /**
   * @see #refresh(ResourceVisitor, URL...)
   */
  public void refresh (ResourceVisitor visitor, Collection<URL> roots)
  {
    // Only roots that are already loaded and visited are refreshed; others are skipped, not
    // visited for the first time. All are marked dirty before any visit, so a listed child root
    // walked inside its parent's visit is initialised again and then skipped.
    ArrayList<ResourceRoot> initialisedRoots = new ArrayList<>();
    for (URL root : roots)
    {
      final ResourceRoot rootResource = find(root, false);
      if (rootResource == null || !rootResource.isInitialised())
        continue;
      setDirty(rootResource);
      initialisedRoots.add(rootResource);
    }
    for (ResourceRoot initialisedRoot : initialisedRoots)
    {
      visit(visitor, initialisedRoot);
    }
  }

  private void setDirty (ResourceRoot root)
  {
    root.setInitialised(false);
    for (ResourceRoot childRoot : root.getChildren())
      setDirty(childRoot);
  }

  /**
   * Visit a single set of resources, ensuring they are indexed and have each
   * of their URLs in the database visited by calling the ResourceVisitor
   * supplied.
   *
   * @param urls The URLs to visit
   * @param visitor The object that will visit the indexed resources
   */
  public void visit (ResourceVisitor visitor, URL...urls)
  {
    visit(visitor, Arrays.asList(urls));
  }

  /**
   * @see #visit(ResourceVisitor, URL...)
   */
  public void visit (ResourceVisitor visitor, Collection<URL> urls)
  {
    // A directory URL throws IllegalArgumentException, which is not caught here, so later URLs in
    // the list are not visited. addRef is false, so these resources do not become referenced.
    for (URL url : urls)
    {
      try
      {
        if (URLFileSystem.isDirectoryPath(url))
        {
          throw new IllegalArgumentException(
              "Can only visit individual files");
        }
        visitFile(visitor, url, findOrCreateResource(url, url.getProtocol(), 
            false), URLFileSystem.lastModified(url), URLFileSystem.getLength(url));
      }
      catch (DatabaseException de)
      {
        Logger.getLogger("oracle.mof.index")
          .log(Level.SEVERE, "Indexing failed", de);
      }
    }
  }
  
  /**
   * The finally block marks the root visited even after a failure, so it is not retried until it
   * is refreshed.
   */
  private void visit (ResourceVisitor visitor, ResourceRoot root)
  {
    if (root.isInitialised())
    {
      return;
    }
    try
    {
      visit(visitor,
          URLFactory.newURL(root.getURL()), m_resourceIndex
            .get(root.getResourceId()));
    }
    catch (DatabaseException de)
    {
      Logger.getLogger("oracle.mof.index")
        .log(Level.SEVERE, "Indexing failed", de);
    }
    finally
    {
      root.setInitialised(true);
    }
  }

  private void visit (ResourceVisitor visitor, URL url, 
      Resource resource) throws DatabaseException
  {
    // A null listing means the directory is gone, so its resource is deleted.
    final URLFileSystem.FileInfo[] infos = URLFileSystem.ls(url, m_filter);
    if (infos == null)
    {
      delete(resource);
      return;
    }
    final EntityCursor<Resource> children = 
        m_ownerIndex.subIndex(resource.getId()).entities();
    final HashMap<String, Resource> childrenMap =
        new HashMap<String, Resource>();
    for (Resource child : children)
    {
      childrenMap.put(child.getName(), child);
    }
    // The cursor is closed before any child is written or deleted.
    children.close();
    for (URLFileSystem.FileInfo info : infos)
    {
      final URL childURL = info.getURL();
      String name = URLFileSystem.getFileName(childURL);
      if (info.isDirectory())
      {
        final ResourceRoot root = find(childURL, false);
        name += '/';
        Resource childResource = childrenMap.remove(name);
        // A sub-directory that is itself an initialised root is skipped, and because it was
        // removed from the map it is not deleted. Other directories are stored if new and then
        // walked.
        if (root == null || !root.isInitialised())
        {
          if (childResource == null)
          {
            childResource = new Resource(name);
            childResource.setOwner(resource.getId());
            m_resourceIndex.put(childResource);
          }
          visit(visitor, childURL, childResource);
        }
      }
      else
      {
        // A new file resource is not stored here; visitFile stores it when its packed stamp
        // differs from the stored one.
        Resource childResource = childrenMap.remove(name);
        if (childResource == null)
        {
          childResource = new Resource(name);
          childResource.setOwner(resource.getId());
        }
        visitFile(visitor, childURL, childResource, info.lastModified(), info.length());
      }
    }
    // Whatever is left was not listed, so it no longer exists.
    for (Resource dead : childrenMap.values())
    {
      delete(dead);
    }
  }
  
  private void visitFile (ResourceVisitor visitor, URL url, Resource resource, 
      long lastModified, long length) throws DatabaseException
  {
    // Packs the time and length. For example, time 1000 and length 70000 give (1000 << 16) |
    // (70000 & 0xffff) = 65536000 | 4464 = 65540464. The top 16 bits of the time are lost. The
    // resource is written only when this value changes, but the visitor is always called.
    lastModified <<= 16;
    lastModified |= length & 0xffff;
    if (lastModified != resource.getLastModified())
    {
      resource.setLastModified(lastModified);
      m_resourceIndex.put(resource);
    }
    resource.setURL(url);
    visitor.visit(resource);
  }
  
  /**
   * A referenced resource is kept, and only its children are deleted, recursively, since they may
   * be referenced too. An unreferenced resource is deleted by id, and the cascade on owner removes
   * its descendants. Children are collected first so the cursor is closed before deleting.
   */
  private void delete (Resource resource) throws DatabaseException
  {
    if (isReferencedResource(resource.getId()))
    {
      final EntityCursor<Resource> c = m_ownerIndex.subIndex(resource.getId())
          .entities();
      final ArrayList<Resource> children = new ArrayList<Resource>();
      try
      {
        for (Resource child : c)
        {
          children.add(child);
        }
      }
      finally
      {
        try
        {
          c.close();
        }
        catch (DatabaseException de)
        {
          Logger.getLogger("oracle.mof.index")
            .log(Level.SEVERE, "Cursor close failed", de);
        }
      }
      for (Resource child : children)
      {
        delete(child);
      }
    }
    else
    {
      m_resourceIndex.delete(resource.getId());
    }
  }

  public class ResourceSet
  {
    /**
     * Keyed by the resource id of each root, which lets createURLImpl stop at the first ancestor
     * that is a root of this set.
     */
    private HashMap<Long, ResourceRoot> m_roots = 
        new HashMap<Long, ResourceRoot>();

    private ResourceSet ()
    {
      m_roots.put(m_rootResource.getId(), m_topLevel);
    }

    /**
     * Each path entry is found or created as a root, which may store a new root.
     */
    private ResourceSet (URLPath path)
    {
      for (URL url : path)
      {
        final ResourceRoot root = ResourceManager.this.find(url, true);
        m_roots.put(root.getResourceId(), root);
      }
    }

    /**
     * Visit the resources in this set, ensuring they are indexed and have each
     * of their URLs in the database visited by calling the ResourceVisitor
     * supplied.
     *
     * @param visitor The object that will visit the indexed resources
     */
    public void visit (ResourceVisitor visitor)
    {
      for (ResourceRoot root : m_roots.values())
      {
        ResourceManager.this.visit(visitor, root);
      }
    }

    /**
     * Mark all of the roots in this set as dirty and visit their contents
     * again, calling the visitor.
     *
     * @param visitor The visitor to pass each indexed resource to.
     */
    public void refresh (ResourceVisitor visitor)
    {
      for (ResourceRoot root : m_roots.values())
      {
        ResourceManager.this.setDirty(root);
      }
      this.visit(visitor);
    }

    /**
     * Build a URL corresponding to the ID supplied. Will return
     * <code>null</code> if the ID doesn't point to a resource that has an
     * associated URL.
     * 
     * @param resourceId The ID to convert to a URL
     * @return The URL for the specified resource, or <code>null</code>.
     */
    public URL createURL (Long resourceId) throws DatabaseException
    {
      final StringBuilder urlBuilder = new StringBuilder();
      return this.createURLImpl(urlBuilder, resourceId) ? 
          URLFactory.newURL(urlBuilder.toString()) : null;
    }

    /**
     * Appends the root URL first, then names on the way back down. For example, root "file:/p/"
     * with id 5, resource "a/" owned by 5, and "b.txt" owned by "a/" give "file:/p/a/b.txt".
     * Returns false if the owner chain ends, or reaches an id that is not stored, without reaching
     * a root of this set.
     */
    private boolean createURLImpl (StringBuilder urlBuilder, Long resourceId) 
        throws DatabaseException
    {
      if (resourceId == null)
      {
        return false;
      }
      final ResourceRoot root = m_roots.get(resourceId);
      if (root != null)
      {
        urlBuilder.append(root.getURL());
        return true;
      }
      else
      {
        final Resource resource = m_resourceIndex.get(resourceId);
        if (resource != null && createURLImpl(urlBuilder, resource.getOwner()))
        {
          urlBuilder.append(resource.getName());
          return true;
        }
        else
        {
          return false;
        }
      }
    }
  }
}
