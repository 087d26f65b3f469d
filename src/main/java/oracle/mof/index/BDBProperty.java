package oracle.mof.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A named setting of a BDBEnvironment.
 */
@Entity
public class BDBProperty {

  @PrimaryKey
  private String name;

  private String value;


  //
  // Constructors
  //

  BDBProperty() {
  }

  BDBProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }


  //
  // Public API
  //

  public String getValue() {
    return value;
  }

}
