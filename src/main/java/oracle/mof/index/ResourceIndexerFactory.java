package oracle.mof.index;

/**
 * The object that creates indexers.
 */
public interface ResourceIndexerFactory 
{
  /**
   * Create an indexer.
   *
   * @return The indexer
   */
  ResourceIndexer createIndexer ();
}
