package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType Calendar in the ontology.
 *
 */
public class Calendar extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Calendar";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Calendar";
  
  protected Calendar() {
    
  }

  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Calendar(Resource r) {
    // isType needs the resource, so assign it first. An already-typed resource gets no second
    // addType call.
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    // binarySearch is only correct on a sorted array, hence the in-place sort.
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
