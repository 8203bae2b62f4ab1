/*
 * Wraps a PRPL resource as a location and adds the Location type URI at construction unless it is
 * already present. Each address property (street name, state, city, street number, house number,
 * zipcode, country) has a getter that returns the resource's metadata under its URI. Each also has
 * set and add methods that pass values to the resource's setMetadata or addMetadata. Latitude,
 * longitude, elevation, speed and the track-related URIs are declared only as constants; no method
 * here reads or writes them.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/** 
 * This is a class to represent subType Location in the ontology.
 *
 */
public class Location extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Location";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Location";
  
  // Properties
  public final static String STREETNAME = "streetName";
  public final static String STATE = "state";
  public final static String CITY = "city";
  public final static String STREETNUMBER = "streetNumber";
  public final static String HOUSENUMBER = "houseNumber";
  public final static String ZIPCODE = "zipcode";
  public final static String COUNTRY = "country";
  /**
   * These short names keep their capitalised spelling, and the matching URIs below end in the same
   * form. For example, LATITUDE_URI ends in "#Latitude", not "#latitude".
   */
  public final static String LATITUDE = "Latitude";
  public final static String LONGITUDE = "Longitude";
  public final static String ELEVATION = "Elevation";
  public final static String SPEED = "Speed";
  
  
  public final static String STREETNAME_URI = "http://prpl.stanford.edu/#streetName";
  public final static String STATE_URI = "http://prpl.stanford.edu/#state";
  public final static String CITY_URI = "http://prpl.stanford.edu/#city";
  public final static String STREETNUMBER_URI = "http://prpl.stanford.edu/#streetNumber";
  public final static String HOUSENUMBER_URI = "http://prpl.stanford.edu/#houseNumber";
  public final static String ZIPCODE_URI = "http://prpl.stanford.edu/#zipcode";
  public final static String COUNTRY_URI = "http://prpl.stanford.edu/#country";
  public final static String LATITUDE_URI = "http://prpl.stanford.edu/#Latitude";
  public final static String LONGITUDE_URI = "http://prpl.stanford.edu/#Longitude";
  public final static String ELEVATION_URI = "http://prpl.stanford.edu/#Elevation";
  public final static String SPEED_URI = "http://prpl.stanford.edu/#Speed";
  
  /**
   * These five URIs have no short-name constant and no accessor in this class.
   */
  public final static String GEOHASH_URI = "http://prpl.stanford.edu/#geohash";
  public final static String PATHNAME_URI = "http://prpl.stanford.edu/#pathName";
  public final static String COURSE_URI = "http://prpl.stanford.edu/#course";
  public final static String TRACKNAME_URI = "http://prpl.stanford.edu/#trackName";
  public final static String TRACKSEGMENT_URI = "http://prpl.stanford.edu/#trackSegment";
  
  /**
   * Leaves resource unassigned, so a subclass must set it before calling any accessor or isType.
   */
  protected Location() {
    
  }
  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Location(Resource r) {
    this.resource = r;
    // Adding the type only when it is missing stops repeated wrapping of one resource from adding
    // the Location URI again.
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  
  public Object[] getStreetName() {
    return this.resource.getMetadata(STREETNAME_URI);
  }
  /**
   * Values arrive as a varargs array, so setStreetName("Main") and setStreetName("A", "B") both
   * forward a single Object[] to setMetadata.
   */
  public void setStreetName(Object... values) {
    this.resource.setMetadata(STREETNAME_URI, values);
  }
  public void addStreetName(Object... values) {
    this.resource.addMetadata(STREETNAME_URI, values);
  }

  public Object[] getState() {
    return this.resource.getMetadata(STATE_URI);
  }
  public void setState(Object... values) {
    this.resource.setMetadata(STATE_URI, values);
  }
  public void addState(Object... values) {
    this.resource.addMetadata(STATE_URI, values);
  }

  public Object[] getCity() {
    return this.resource.getMetadata(CITY_URI);
  }
  public void setCity(Object... values) {
    this.resource.setMetadata(CITY_URI, values);
  }
  public void addCity(Object... values) {
    this.resource.addMetadata(CITY_URI, values);
  }

  public Object[] getStreetNumber() {
    return this.resource.getMetadata(STREETNUMBER_URI);
  }
  public void setStreetNumber(Object... values) {
    this.resource.setMetadata(STREETNUMBER_URI, values);
  }
  public void addStreetNumber(Object... values) {
    this.resource.addMetadata(STREETNUMBER_URI, values);
  }

  public Object[] getHouseNumber() {
    return this.resource.getMetadata(HOUSENUMBER_URI);
  }
  public void setHouseNumber(Object... values) {
    this.resource.setMetadata(HOUSENUMBER_URI, values);
  }
  public void addHouseNumber(Object... values) {
    this.resource.addMetadata(HOUSENUMBER_URI, values);
  }

  public Object[] getZipcode() {
    return this.resource.getMetadata(ZIPCODE_URI);
  }
  public void setZipcode(Object... values) {
    this.resource.setMetadata(ZIPCODE_URI, values);
  }
  public void addZipcode(Object... values) {
    this.resource.addMetadata(ZIPCODE_URI, values);
  }

  public Object[] getCountry() {
    return this.resource.getMetadata(COUNTRY_URI);
  }
  public void setCountry(Object... values) {
    this.resource.setMetadata(COUNTRY_URI, values);
  }
  public void addCountry(Object... values) {
    this.resource.addMetadata(COUNTRY_URI, values);
  }

  
  /**
   * Sorts the types so binarySearch is valid; a non-negative result means CLASS_NAME_URI is
   * present. For {…#Location, …#Event}, sorting puts Event first and Location at index 1, so the
   * method returns true.
   */
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
