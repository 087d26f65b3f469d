package oracle.mof.index;

/**
 * Visitor passed to the ResourceSet's visit method to inspect visited
 * elements.
 */
public interface ResourceVisitor 
{
  /**
   * Visit a specific resource. Most of the time this will call
   * <code>getURL()</code> on this resource and then index the resource
   * content.
   *
   * @param resource The resource being visited.
   */
  void visit (Resource resource);
}
