package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType GeoCode in the ontology.
 *
 */
public class GeoCode extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "GeoCode";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#GeoCode";
  
  protected GeoCode() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public GeoCode(Resource r) {
    // Assign before the isType check. addType runs only for a resource lacking the GeoCode type
    // URI.
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    // Sorted in place so binarySearch can find the URI. Found means an index of 0 or more.
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
