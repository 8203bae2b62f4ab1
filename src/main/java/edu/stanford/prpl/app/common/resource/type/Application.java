package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/**
 * This is a class to represent subType Application in the ontology.
 *
 */
public class Application extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Application";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Application";
  
  protected Application() {
    
  }

  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Application(Resource r) {
    // Set before isType, which reads it. The type URI is added only when it is not already
    // present.
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    // Sorting makes binarySearch valid. A negative result means the type is absent.
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
