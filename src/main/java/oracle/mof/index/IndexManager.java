/*
 * Keeps a Berkeley DB entity store of indexed resources, objects and values in step with the
 * resources, and answers queries over it. Refresh and reprocess pass a recording visitor to the
 * resource manager. For each resource, the visitor's context picks an indexer factory by URL
 * suffix and lets the indexer collect objects and values. It then diffs them against the stored
 * children, writes only what changed, and notes each changed value with its property URIs. After
 * the pass, listeners get events for resources that define an object whose id equals a changed
 * value. Query contexts first index their resource set without recording, then search by object id
 * or value text, walking owner links up to a resource to build each URL.
 */
package oracle.mof.index;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.net.DefaultURLFilter;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFilter;
import oracle.ide.net.URLPath;
import oracle.javatools.util.ArraySortedSet;

public class IndexManager
{
  private ResourceManager        m_resourceManager;

  /**
   * Primary index holding every resource, object and value record; the subclass indexes below are
   * views over it, each keyed by one field of one subclass.
   */
  private PrimaryIndex<Long,IndexedElement>      m_elementIndex;
  /**
   * Maps an owner id to the elements it owns: a resource's objects and directly attached values,
   * or an object's values.
   */
  private SecondaryIndex<Long, Long, IndexedElement> m_ownerIndex;
  private SecondaryIndex<Long, Long, IndexedResource> m_resourceIndex;
  private SecondaryIndex<String, Long, IndexedObject> m_objectIdIndex;
  private SecondaryIndex<String, Long, IndexedValue> m_valueIndex;
  private SecondaryIndex<Long, Long, IndexedValue> m_valuePropertyIndex;
  private PrimaryIndex<Long,IndexedProperty>      m_propertyIndex;
  private SecondaryIndex<String, Long, IndexedProperty> m_propertyURIIndex;

  /**
   * Indexer factories keyed by the suffix that URLFileSystem.getSuffix returns; each suffix has at
   * most one factory, and each IndexContextImpl reads this same map.
   */
  private HashMap<String,ResourceIndexerFactory> m_factories     = new HashMap<String,ResourceIndexerFactory>();
  private HashSet<IndexListener> m_listeners = new HashSet<IndexListener>();

  /**
   * Opens all indexes from the resource manager's store up front; a store failure surfaces here as
   * DatabaseException.
   */
  public IndexManager(
    ResourceManager resourceManager
  ) throws DatabaseException
  {
    if(resourceManager == null)
    {
      throw new IllegalArgumentException("Missing resource manager");
    }

    m_resourceManager = resourceManager;

    EntityStore store = m_resourceManager.getEnvironment().getStore();

    m_elementIndex = store.getPrimaryIndex(Long.class, IndexedElement.class);

    m_ownerIndex = store.getSecondaryIndex(m_elementIndex, Long.class, "owner");
    m_resourceIndex = store.getSubclassIndex(m_elementIndex, IndexedResource.class, Long.class, "resourceId");
    m_objectIdIndex = store.getSubclassIndex(m_elementIndex, IndexedObject.class, String.class, "objectId");
    m_valueIndex = store.getSubclassIndex(m_elementIndex, IndexedValue.class, String.class, "value");
    m_valuePropertyIndex = store.getSubclassIndex(m_elementIndex, IndexedValue.class, Long.class, "propertyId");

    m_propertyIndex = store.getPrimaryIndex(Long.class, IndexedProperty.class);
    m_propertyURIIndex = store.getSecondaryIndex(m_propertyIndex, String.class, "uri");
  }

  public ResourceManager getResourceManager()
  {
    return m_resourceManager;
  }

  public void addIndexerFactory(
    String                  suffix,
    ResourceIndexerFactory  factory
  )
  {
    if(suffix == null)
    {
      throw new IllegalArgumentException("Missing suffix");
    }
    if(factory == null)
    {
      throw new IllegalArgumentException("Missing factory");
    }

    // A second factory for a suffix is an error, not a replacement; remove the old one first to
    // swap.
    if(m_factories.containsKey(suffix))
    {
      throw new IllegalStateException(suffix + " already has factory");
    }

    m_factories.put(suffix, factory);
  }

  public void removeIndexerFactory(
    String                  suffix,
    ResourceIndexerFactory  factory
  )
  {
    if(suffix == null)
    {
      throw new IllegalArgumentException("Missing suffix");
    }
    if(factory == null)
    {
      throw new IllegalArgumentException("Missing factory");
    }

    // Identity check: the mapping goes away only when this exact factory is the one registered, so
    // another factory for the suffix stays.
    if(factory == m_factories.get(suffix))
    {
      m_factories.remove(suffix);
    }
  }

  public void removeIndexerFactory(
    ResourceIndexerFactory    factory
  )
  {
    if(factory == null)
    {
      throw new IllegalArgumentException("Missing factory");
    }

    // Drops every suffix mapped to this factory, removing through the iterator so the map can
    // shrink during the loop.
    for(Iterator<ResourceIndexerFactory> values = m_factories.values().iterator();
        values.hasNext();)
    {
      if(values.next() == factory)
      {
        values.remove();
      }
    }
  }

  public void addIndexListener(
    IndexListener listener
  )
  {
    if(listener == null)
    {
      throw new IllegalArgumentException("Missing listener");
    }

    // HashSet.add returns false for a listener already present, which is reported as an error
    // rather than ignored.
    if(!m_listeners.add(listener))
    {
      throw new IllegalStateException("Listener already added");
    }
  }

  public void removeIndexListener(
    IndexListener listener
  )
  {
    if(listener == null)
    {
      throw new IllegalArgumentException("Missing listener");
    }

    if(!m_listeners.remove(listener))
    {
      throw new IllegalStateException("Listener never added");
    }
  }

  public void refresh(
    URL    ... roots
  )
  {
    if(roots == null)
    {
      throw new IllegalArgumentException("Missing roots");
    }

    refresh(Arrays.asList(roots));
  }

  public void refresh(
    Collection<URL> roots
  )
  {
    if(roots == null)
    {
      throw new IllegalArgumentException("Missing roots");
    }

    // Recording visitor: changes made while the resource manager refreshes the roots are collected
    // and sent to listeners only after the whole visit.
    IndexerResourceVisitor irv = new IndexerResourceVisitor(true);
    m_resourceManager.refresh(irv, roots);
    irv.fireUpdates();
  }

  public void reprocess(
    URL    ... resources
  )
  {
    if(resources == null)
    {
      throw new IllegalArgumentException("Missing resources");
    }

    reprocess(Arrays.asList(resources));
  }

  public void reprocess(
    Collection<URL> resources
  )
  {
    if(resources == null)
    {
      throw new IllegalArgumentException("Missing resources");
    }

    // Same recording and notification as refresh, but the resource manager visits the given
    // resources instead of refreshing roots.
    IndexerResourceVisitor irv = new IndexerResourceVisitor(true);
    m_resourceManager.visit(irv, resources);
    irv.fireUpdates();
  }

  public QueryContext createQueryContext(
    URLPath         path,
    URLFilter       filter
  )
  {
    return new QueryContext(path, filter);
  }

  /**
   * Query scope bound to one URL path; results are limited to resources of its resource set and to
   * URLs its filter accepts.
   */
  public class QueryContext
  {
    private URLPath                m_path;
    private URLFilter              m_filter;
    private ResourceManager.ResourceSet m_resourceSet;

    private QueryContext(
      URLPath         path,
      URLFilter       filter
    )
    {
      if(path == null || path.size() == 0)
      {
        throw new IllegalArgumentException("Missing path");
      }

      m_path = path;
      m_filter = (filter == null) ? new DefaultURLFilter("") : filter;
      m_resourceSet = m_resourceManager.getResourceSet(path);
      // Indexes every resource of the set during construction, without recording, so queries see
      // current data but listeners hear nothing of changes found here.
      m_resourceSet.visit(new IndexerResourceVisitor(false));
    }

    public URLPath getPath()
    {
      // Hands out a new URLPath built from the stored one instead of the stored instance.
      return new URLPath(m_path);
    }

    /**
     * Matches objectId exactly or, with range, by prefix; see Query.performQuery for how maxCount
     * limits the scan.
     */
    public List<ObjectQueryResult> findObjects(
      String        objectId,
      boolean       range,
      int           maxCount
    )
    {
      return new ObjectQuery(objectId, range, maxCount).performQuery();
    }

    /**
     * Properties are property URIs restricting which values match; naming only unknown URIs gives
     * an empty list.
     */
    public List<ValueQueryResult> findValues(
      String        targetId,
      boolean       range,
      int           maxCount,
      String        ... properties
    )
    {
      return new ValueQuery(targetId, range, maxCount, properties).performQuery();
    }

    /**
     * Shared cursor loop for both searches: T is the entity type of the string-keyed index and R
     * the result type; subclasses pick the index, may filter with accept and build each result.
     */
    private abstract class Query<T extends IndexedElement, R extends ObjectQueryResult>
    {
      private SecondaryIndex<String, Long, T> m_index;
      private String                m_text;
      private boolean               m_range;
      private int                   m_maxCount;

      public Query(
        SecondaryIndex<String, Long, T> index,
        String                          text,
        boolean                         range,
        int                             maxCount
      )
      {
        m_index = index;
        m_text = text;
        m_range = range;
        m_maxCount = maxCount;
      }

      protected List<R> performQuery()
      {
        ArrayList<R> results = new ArrayList<R>();
        try
        {
          EntityCursor<T> c;
          if(m_range)
          {
            // Bounds run inclusively from the text to the text followed by Character.MAX_VALUE, so
            // keys starting with the text match: for "ab", the key "abc" matches and "b" doesn't.
            c = m_index.entities(m_text, true, m_text + Character.MAX_VALUE, true);
          }
          else
          {
            c = m_index.subIndex(m_text).entities();
          }
          try
          {
            for(T t : c)
            {
              // maxCount caps entities scanned, not results kept: with maxCount 2 and three
              // matches, the third pass finds 0, clears the list and returns it empty, while
              // exactly two matches are both kept. A maxCount of 0 always yields an empty list,
              // and a negative one only moves further from 0.
              if(m_maxCount == 0)
              {
                results.clear();
                break;
              }
              // Counted before accept, so rejected entities still use up the limit.
              m_maxCount--;

              if(accept(t))
              {
                // A null URL, whether the resource set can't build one or the filter rejects it,
                // drops the element without a trace.
                URL url = createURL(t);
                if(url != null)
                {
                  results.add(createResult(url, t));
                }
              }
            }
          }
          finally
          {
            try
            {
              c.close();
            }
            catch(DatabaseException de)
            {
              Logger.getLogger("oracle.mof.index")
                    .log(Level.SEVERE, "Cursor close failed", de);
            }
          }
        }
        catch(DatabaseException de)
        {
          // A DatabaseException from opening the cursor, or from resolving a URL inside the loop,
          // ends up here after the cursor is closed; results gathered so far are still returned.
          Logger.getLogger("oracle.mof.index")
                .log(Level.SEVERE, "Failed to create cursor for query", de);
        }

        return results;
      }

      protected boolean accept(
        T           element
      )
      {
        return true;
      }

      protected abstract R createResult(
        URL         url,
        T           element
      );

      protected URL createURL(
        IndexedElement        element
      ) throws DatabaseException
      {
        URL url = createURLImpl(element);
        return (url == null) ? null : m_filter.accept(url) ? url : null;
      }

      /**
       * Walks owner links up one get per level until it reaches the IndexedResource, then asks the
       * resource set for that resource's URL; a value owned by an object takes two gets, value to
       * object to resource.
       */
      protected URL createURLImpl(
        IndexedElement        element
      ) throws DatabaseException
      {
        if(element instanceof IndexedResource)
        {
          return m_resourceSet.createURL(((IndexedResource) element).getResource());
        }
        else
        {
          return createURLImpl(m_elementIndex.get(element.getOwner()));
        }
      }
    }

    private class ObjectQuery extends Query<IndexedObject,ObjectQueryResult>
    {
      public ObjectQuery(
        String            objectId,
        boolean           range,
        int               maxCount
      )
      {
        super(m_objectIdIndex, objectId, range, maxCount);
      }

      protected ObjectQueryResult createResult(
        URL         url,
        IndexedObject element
      )
      {
        return new ObjectQueryResult(url, element.getObjectId());
      }
    }

    /**
     * Results carry the URL, the objectId of the owning object if there is one, the property URI
     * and the value text.
     */
    private class ValueQuery extends Query<IndexedValue,ValueQueryResult>
    {
      /**
       * Resolved property id to URI for each known label; empty means no property filter.
       */
      private HashMap<Long,String> m_properties;
      private boolean m_noValues;
      /**
       * objectId of the object met while resolving the current element's URL; written by
       * createURLImpl and read by createResult for that same element.
       */
      private String  m_objectId;

      public ValueQuery(
        String            value,
        boolean           range,
        int               maxCount,
        String            ... properties
      )
      {
        super(m_valueIndex, value, range, maxCount);

        m_properties = new HashMap<Long,String>();
        if(properties != null)
        {
          for(String label : properties)
          {
            try
            {
              // Labels are looked up as property URIs; an unknown label is skipped, and a lookup
              // failure is logged and skipped as well.
              IndexedProperty p = m_propertyURIIndex.get(label);
              if(p != null)
              {
                m_properties.put(p.getId(), p.getURI());
              }
            }
            catch(DatabaseException de)
            {
              Logger.getLogger("oracle.mof.index")
                    .log(Level.SEVERE, "Failure during label fetch: " + label, de);
            }
          }
          if(properties.length > 0 && m_properties.size() == 0)
          {
            // we were given a list of labels but none of the labels exist
            // there will then be no values for the given label.
            m_noValues = true;
          }
        }
      }

      protected List<ValueQueryResult> performQuery()
      {
        // No cursor is opened at all in that case.
        if(m_noValues)
        {
          return Collections.<ValueQueryResult>emptyList();
        }

        return super.performQuery();
      }

      protected boolean accept(
        IndexedValue      value
      )
      {
        // Filters on property id only when at least one label resolved; a null or empty label list
        // keeps every value.
        if(m_properties.size() > 0)
        {
          return m_properties.containsKey(value.getPropertyId());
        }
        else
        {
          return true;
        }
      }

      protected URL createURL(
        IndexedElement        element
      ) throws DatabaseException
      {
        // Reset per element so a value attached directly to its resource reports a null objectId,
        // not the previous element's.
        m_objectId = null;
        return super.createURL(element);
      }

      protected URL createURLImpl(
        IndexedElement        element
      ) throws DatabaseException
      {
        if(element instanceof IndexedObject)
        {
          // performQuery calls createResult right after createURL, so this id still belongs to the
          // current value when the result is built.
          m_objectId = ((IndexedObject) element).getObjectId();
        }

        return super.createURLImpl(element);
      }


      protected ValueQueryResult createResult(
        URL         url,
        IndexedValue element
      )
      {
        String label = null;
        long propertyId = element.getPropertyId();
        try
        {
          // Turns the stored property id back into its URI; on a DatabaseException the label stays
          // null but the result is still returned.
          label = m_propertyIndex.get(propertyId).getURI();
        }
        catch(DatabaseException de)
        {
          Logger.getLogger("oracle.mof.index")
                .log(Level.SEVERE, "Failure during label fetch: " + propertyId, de);
        }

        return new ValueQueryResult(url, m_objectId, label, element.getValue());
      }
    }
  }

  /**
   * Adapts the resource manager's visit callbacks to one IndexContextImpl, so indexer instances
   * and recorded updates last for one pass.
   */
  private class IndexerResourceVisitor implements ResourceVisitor
  {
    private IndexContextImpl m_context;

    public IndexerResourceVisitor(
      boolean         record
    )
    {
      super();

      m_context = new IndexContextImpl(record);
    }

    public void visit(
      Resource          resource
    )
    {
      m_context.update(resource);
    }

    public Map<String,ArraySortedSet<String>> getUpdates()
    {
      return m_context.getUpdates();
    }

    /**
     * Needs a visitor built with record true, since otherwise getUpdates returns null.
     */
    public void fireUpdates()
    {
      if(m_listeners.size() > 0)
      {
        for(Map.Entry<String,ArraySortedSet<String>> entry : getUpdates().entrySet())
        {
          // Each key is a value text whose stored values changed. For example, if value "X"
          // changed on property p and resources 4 and 9 define object "X", each listener gets two
          // events, for the URLs of resources 4 and 9, both with properties [p].
          String id = entry.getKey();
          ArrayList<Long> resourceIds = new ArrayList<Long>();

          try
          {
            EntityCursor<IndexedObject> c = m_objectIdIndex.subIndex(id).entities();
            try
            {
              for(IndexedObject o : c)
              {
                // The cast relies on objects being owned directly by their resource, which is how
                // update stores them.
                IndexedResource ir = (IndexedResource) m_elementIndex.get(o.getOwner());
                resourceIds.add(ir.getResource());
              }
            }
            finally
            {
              try
              {
                c.close();
              }
              catch(DatabaseException de)
              {
                Logger.getLogger("oracle.mof.index")
                      .log(Level.SEVERE, "Cursor close failed", de);
              }
            }
          }
          catch(DatabaseException de)
          {
            // On a lookup failure, resources found before it still get their events.
            Logger.getLogger("oracle.mof.index")
                  .log(Level.SEVERE, "Failed to create cursor for query", de);
          }

          Collection<String> properties = entry.getValue();

          for(IndexListener listener : m_listeners)
          {
            for(Long resourceId : resourceIds)
            {
              try
              {
                // A failed URL lookup is logged and skips only that one event.
                listener.update(new IndexEvent(IndexManager.this,
                                               m_resourceManager.getRootResourceSet().createURL(resourceId),
                                               id,
                                               properties.toArray(new String[properties.size()])));
              }
              catch(DatabaseException de)
              {
                Logger.getLogger("oracle.mof.index")
                      .log(Level.SEVERE, "Failed lookup url", de);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Per-pass state handed to each indexer: the current resource, its stored record, and the
   * objects and values the indexer adds, which update then merges into the store.
   */
  private class IndexContextImpl implements IndexContext
  {
    /**
     * The manager's map itself, not a copy; a suffix is looked up here only until its indexer is
     * cached in m_indexers.
     */
    private HashMap<String,ResourceIndexerFactory> m_factories = IndexManager.this.m_factories;
    /**
     * One indexer per suffix, created on first use and reused for every later resource of the
     * pass.
     */
    private HashMap<String,ResourceIndexer>        m_indexers = new HashMap<String,ResourceIndexer>();
    /**
     * Null when not recording; otherwise maps value text to the property URIs of changed values,
     * with keys in sorted order.
     */
    private TreeMap<String,ArraySortedSet<String>> m_updates;
    private Resource                               m_resource;
    private IndexedResource                        m_indexedResource;
    /**
     * Keyed by objectId, so adding a second object with the same id replaces the first.
     */
    private HashMap<String,IndexedObject>          m_objects = new HashMap<String,IndexedObject>();
    private ArrayList<IndexedValue>                m_values = new ArrayList<IndexedValue>();

    public IndexContextImpl(
      boolean           record
    )
    {
      super();

      if(record)
      {
        m_updates = new TreeMap<String,ArraySortedSet<String>>();
      }
    }

    public Map<String,ArraySortedSet<String>> getUpdates()
    {
      return m_updates;
    }

    public Resource getResource()
    {
      return m_resource;
    }

    public IndexedResource getIndexedResource()
    {
      return m_indexedResource;
    }

    public void add(
      IndexedObject     object
    )
    {
      if(object == null)
      {
        throw new IllegalArgumentException("Missing object");
      }

      m_objects.put(object.getObjectId(), object);
    }

    public void add(
      IndexedValue       value
    )
    {
      if(value == null)
      {
        throw new IllegalArgumentException("Missing value");
      }

      m_values.add(value);
    }

    private void update(
      Resource resource
    )
    {
      try
      {
        String suffix = URLFileSystem.getSuffix(resource.getURL());
        ResourceIndexer indexer = m_indexers.get(suffix);
        if(indexer == null)
        {
          ResourceIndexerFactory factory = m_factories.get(suffix);
          if(factory == null)
          {
            // Resources whose suffix has no factory are skipped, and their stored index entries
            // are left as they are.
            return;
          }

          indexer = factory.createIndexer();

          m_indexers.put(suffix, indexer);
        }

        m_resource = resource;
        // Finds the stored record by resource id through the resourceId subclass index; a
        // first-seen resource gets a new record marked dirty, which also sets hasUpdates and so
        // forces the write path below.
        m_indexedResource = m_resourceIndex.get(resource.getId());
        if(m_indexedResource == null)
        {
          m_indexedResource = new IndexedResource(resource.getId());
          m_indexedResource.markDirty();
        }

        // These collections are reused across the pass, so whatever the previous resource added
        // must go first.
        m_objects.clear();
        m_values.clear();

        // A rewrite follows only if something calls setLastModified on the record during indexing,
        // markDirty included; otherwise the collected objects and values are discarded.
        indexer.index(this);

        if(m_indexedResource.hasUpdates())
        {
          // The new timestamp is kept aside while the record is stored as dirty (0); if anything
          // below throws, the stored record stays dirty, because only the final put restores the
          // timestamp.
          long irLastModified = m_indexedResource.getLastModified();

          m_indexedResource.markDirty();
          // The record must be stored before objects and values name it as owner, since owner is a
          // foreign key to IndexedElement.
          m_elementIndex.put(m_indexedResource);

          HashMap<String,IndexedObject> oldObjects = new HashMap<String,IndexedObject>();
          HashSet<IndexedValue> oldValues = new HashSet<IndexedValue>();

          // Loads what the resource owns now: objects keyed by objectId, and values attached
          // directly to the resource.
          EntityCursor<IndexedElement> elementCursor = m_ownerIndex.subIndex(m_indexedResource.getId()).entities();
          try
          {
            for(IndexedElement element : elementCursor)
            {
              if(element instanceof IndexedObject)
              {
                IndexedObject object = (IndexedObject) element;
                oldObjects.put(object.getObjectId(), object);
              }
              else
              {
                oldValues.add((IndexedValue) element);
              }
            }
          }
          finally
          {
            elementCursor.close();
          }

          for(IndexedObject object : m_objects.values())
          {
            object.setOwner(m_indexedResource.getId());

            // Matching is by objectId; a matched object keeps its stored id so the owner links of
            // its values stay valid.
            IndexedObject oldObject = oldObjects.remove(object.getObjectId());
            if(oldObject == null)
            {
              m_elementIndex.put(object);
            }
            else
            {
              long id = oldObject.getId();
              object.setId(id);

              if(!object.equals(oldObject))
              {
                m_elementIndex.put(object);
              }

              // Values of a kept object join oldValues so they can be matched against the new
              // values below.
              EntityCursor<IndexedElement> valueCursor = m_ownerIndex.subIndex(id).entities();
              try
              {
                for(IndexedElement value : valueCursor)
                {
                  oldValues.add((IndexedValue) value);
                }
              }
              finally
              {
                valueCursor.close();
              }
            }
          }

          // Objects no longer produced: each of their values is reported, then the object is
          // deleted, and the owner key's CASCADE action removes those values with it.
          for(IndexedObject oldObject : oldObjects.values())
          {
            long id = oldObject.getId();

            EntityCursor<IndexedElement> valueCursor = m_ownerIndex.subIndex(id).entities();
            try
            {
              for(IndexedElement element : valueCursor)
              {
                IndexedValue value = (IndexedValue) element;
                addUpdate(value, m_propertyIndex.get(value.getPropertyId()).getURI());
              }
            }
            finally
            {
              valueCursor.close();
            }

            m_elementIndex.delete(id);
          }

          for(IndexedValue value : m_values)
          {
            String propertyURI = value.getPropertyURI();

            // keysIndex maps a property URI straight to its primary key without loading the
            // entity; an unseen URI gets a new IndexedProperty, whose ONE_TO_ONE uri key keeps
            // URIs unique.
            Long propertyId = m_propertyURIIndex.keysIndex().get(propertyURI);
            if(propertyId == null)
            {
              IndexedProperty property = new IndexedProperty(propertyURI);
              m_propertyIndex.put(property);
              propertyId = property.getId();
            }
            value.setPropertyId(propertyId);

            String objectURI = value.getObjectURI();
            if(objectURI != null)
            {
              // A value naming an object must name one added in this same pass; otherwise the
              // exception ends this resource's update, keeping earlier writes and leaving the
              // record dirty.
              IndexedObject object = m_objects.get(objectURI);
              if(object == null)
              {
                throw new IllegalStateException("Value object doesn't exist");
              }
              // Every object was stored or given its old id above, so this owner id refers to a
              // stored record.
              value.setOwner(object.getId());
            }
            else
            {
              value.setOwner(m_indexedResource.getId());
            }

            // An equal stored value is kept as is and taken out of oldValues; only new or changed
            // values are written and reported.
            if(!oldValues.remove(value))
            {
              addUpdate(value, propertyURI);
              m_elementIndex.put(value);
            }
          }

          // Whatever remains was not produced this time, so it is reported and deleted.
          for(IndexedValue value : oldValues)
          {
            addUpdate(value, m_propertyIndex.get(value.getPropertyId()).getURI());
            m_elementIndex.delete(value.getId());
          }

          m_indexedResource.setLastModified(irLastModified);
          m_elementIndex.put(m_indexedResource);
        }
      }
      catch(Exception e)
      {
        // Any failure is logged and skips only this resource; the visit continues with the next
        // one.
        Logger.getLogger("oracle.mof.index")
              .log(Level.SEVERE, "Indexing failed for " + resource.getURL(), e);
      }
    }

    private void addUpdate(
      IndexedValue      value,
      String            propertyURI
    )
    {
      // Not recording: passes from a query context change the store but report nothing.
      if(m_updates == null)
      {
        return;
      }

      // Updates are keyed by value text, which fireUpdates matches against object ids.
      String id = value.getValue();
      ArraySortedSet<String> properties = m_updates.get(id);
      if(properties == null)
      {
        properties = new ArraySortedSet<String>();
        m_updates.put(id, properties);
      }
      properties.add(propertyURI);
    }
  }
}
