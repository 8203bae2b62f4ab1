package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType Event in the ontology.
 *
 */
public class Event extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Event";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Event";
  
  protected Event() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Event(Resource r) {
    // isType reads this.resource, so assign it first. A resource already of type Event gets no
    // addType call.
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    // Sorted because binarySearch requires it.
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
