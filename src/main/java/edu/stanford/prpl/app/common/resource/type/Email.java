/*
 * Wraps a PRPL resource as an email and adds the Email type URI in the constructor unless isType
 * already finds it. It has no property accessors.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

public class Email extends AbstractResourceWrapper {
  
  public final static String CLASS_NAME = "Email";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Email";
  
  protected Email() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Email(Resource r) {
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  /**
   * Sorting first lets binarySearch report presence as a non-negative index.
   */
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
