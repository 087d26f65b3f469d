package oracle.mof.index;

/**
 * The object interface that indexes persistent model objects.
 */
public interface ResourceIndexer 
{
  /**
   * Index something in the context provided.
   * 
   * @param context The context to index.
   */
  void index (IndexContext context);
}
