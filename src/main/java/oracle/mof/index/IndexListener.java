package oracle.mof.index;

/**
 * This interface is implemented by parties interested in being notified
 * of updates to the index to reflect new or updated resources.
 */

public interface IndexListener {

  /**
   * Called with the URL and id of a new or updated resource.
   */
  void update(IndexEvent ie);

}
