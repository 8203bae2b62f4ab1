package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType Document in the ontology.
 *
 */
public class Document extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Document";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Document";
  
  protected Document() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Document(Resource r) {
    // Must come before isType, which dereferences the resource. The type is added only if absent.
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    // binarySearch on unsorted input gives undefined results, so sort first.
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
