/*
 * Wraps a PRPL resource as an account and makes sure at construction that the resource carries the
 * Account type URI. Each get, set and add method passes straight through to the wrapped resource's
 * metadata under one property URI (userId, password or acctName). The wrapper stores no property
 * values of its own.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/**
 * This is a class to represent subType Account in the ontology.
 *
 */
public class Account extends AbstractResourceWrapper {
  
  public final static String CLASS_NAME = "Account";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Account";
  
  // Properties
  public final static String USERID = "userId";
  public final static String PASSWORD = "password";
  public final static String ACCTNAME = "acctName";

  public final static String USERID_URI = "http://prpl.stanford.edu/#userId";
  public final static String PASSWORD_URI = "http://prpl.stanford.edu/#password";
  public final static String ACCTNAME_URI = "http://prpl.stanford.edu/#acctName";
  
  /**
   * Assigns no resource, so a subclass using this constructor must set this.resource before any
   * accessor or isType runs, since they all dereference it.
   */
  protected Account() {
    
  }

  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Account(Resource r) {
    this.resource = r;
    // Adds the type only when it is missing, so wrapping an already typed resource again adds no
    // duplicate type URI.
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  
  public Object[] getUserId() {
    return this.resource.getMetadata(USERID_URI);
  }
  public void setUserId(Object... values) {
    this.resource.setMetadata(USERID_URI, values);
  }
  public void addUserId(Object... values) {
    this.resource.addMetadata(USERID_URI, values);
  }
  
  public Object[] getPassword() {
    return this.resource.getMetadata(PASSWORD_URI);
  }
  public void setPassword(Object... values) {
    this.resource.setMetadata(PASSWORD_URI, values);
  }
  public void addPassword(Object... values) {
    this.resource.addMetadata(PASSWORD_URI, values);
  }
  
  public Object[] getAcctName() {
    return this.resource.getMetadata(ACCTNAME_URI);
  }
  public void setAcctName(Object... values) {
    this.resource.setMetadata(ACCTNAME_URI, values);
  }
  public void addAcctName(Object... values) {
    this.resource.addMetadata(ACCTNAME_URI, values);
  }
  
  
  /**
   * Sorts the type array before searching because binarySearch needs sorted input. An empty array
   * gives a negative index and so returns false.
   */
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }
}
