/*
 * Persistent base for entities whose long primary key comes from the ID sequence, with zero
 * meaning the key is not yet assigned.
 */
package oracle.mof.index;

import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

@Persistent
public abstract class BDBElement {

  @PrimaryKey(sequence="ID")
  protected long id;


  //
  // Constructors
  //

  BDBElement() {
  }


  //
  // Public API
  //

  public long getId() {
    // Zero is the field default, so this fails until a key has been set.
    if (id == 0) {
      throw new IllegalStateException("Primary key not set");
    }
    return id;
  }


  //
  // Package Private API
  //

  void setId(long id) {
    if (id == 0) {
      throw new IllegalArgumentException("Cannot set primary key to 0");
    }
    this.id = id;
  }

}
