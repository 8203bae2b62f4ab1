/*
 * Wraps a PRPL resource as content and adds the Content type URI at construction if it is missing.
 * The mimeType get, set and add methods go straight to the resource's metadata under MIMETYPE_URI.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType Content in the ontology.
 *
 */
public class Content extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Content";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Content";
  
  // Properties
  public final static String MIMETYPE = "mimeType";
  public final static String MIMETYPE_URI = "http://prpl.stanford.edu/#mimeType";
  
  
  protected Content() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Content(Resource r) {
    this.resource = r;
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  public Object[] getMimeType() {
    return this.resource.getMetadata(MIMETYPE_URI);
  }
  public void setMimeType(Object... values) {
    this.resource.setMetadata(MIMETYPE_URI, values);
  }
  public void addMimeType(Object... values) {
    this.resource.addMetadata(MIMETYPE_URI, values);
  }
  
  /**
   * Returns true only when binarySearch finds CLASS_NAME_URI, which needs the sort just before it.
   * For example, types {…#Document, …#Content} sort with Content first, giving index 0 and true.
   */
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
