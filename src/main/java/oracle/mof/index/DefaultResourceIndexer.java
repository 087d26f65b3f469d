package oracle.mof.index;

/**
 * The default resource indexer.
 */

public abstract class DefaultResourceIndexer implements ResourceIndexer {

  //
  // ResourceIndexer Implementation
  //

  @Override
  public void index(IndexContext context) {

    Resource resource = context.getResource();
    IndexedResource indexedResource = context.getIndexedResource();

    // Look for modified resources and index them
    if (resource.getLastModified() != indexedResource.getLastModified()) {
      // Resource has changed since last indexed. Reindex the resource.
      indexImpl(context);
      // This is set only after indexImpl returns normally, so an exception leaves the resource to
      // be reindexed on a later pass.
      indexedResource.setLastModified(resource.getLastModified());
    }

  }

  protected abstract void indexImpl(IndexContext context);

}
