package oracle.mof.index;

/**
 * An IndexContext represents the per-resource record access
 * required by the ResourceIndexer implementation.
 */

public interface IndexContext {
  Resource getResource();
  IndexedResource getIndexedResource();
  /**
   * Records produced while indexing the current resource are handed in here.
   */
  void add(IndexedObject io);
  void add(IndexedValue iv);
}
