/*
 * Wraps a PRPL resource as a music item and adds the Music type URI at construction unless isType
 * finds it. There are seven properties: track, artist, genre, title, year, album and albumPhoto.
 * Each has a get method that returns the resource's metadata under that property's URI, plus set
 * and add methods that forward values to the resource's setMetadata and addMetadata. The wrapper
 * keeps no values itself.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

/**
 * This is a class to represent subType Music in the ontology.
 *
 */
public class Music extends AbstractResourceWrapper {

  public final static String CLASS_NAME = "Music";
  public final static String CLASS_NAME_URI = "http://prpl.stanford.edu/#Music";
  
  // Properties
  public final static String TRACK = "track";
  public final static String ARTIST = "artist";
  public final static String GENRE = "genre";
  public final static String TITLE = "title";
  public final static String YEAR = "year";
  public final static String ALBUM = "album";
  public final static String ALBUMPHOTO = "albumPhoto";
  
  /**
   * Accessors key metadata by these URIs. Each short name above is the fragment after "#" in its
   * URI; for example, YEAR is "year" and YEAR_URI ends in "#year".
   */
  public final static String TRACK_URI = "http://prpl.stanford.edu/#track";
  public final static String ARTIST_URI = "http://prpl.stanford.edu/#artist";
  public final static String GENRE_URI = "http://prpl.stanford.edu/#genre";
  public final static String TITLE_URI = "http://prpl.stanford.edu/#title";
  public final static String YEAR_URI = "http://prpl.stanford.edu/#year";
  public final static String ALBUM_URI = "http://prpl.stanford.edu/#album";
  public final static String ALBUMPHOTO_URI = "http://prpl.stanford.edu/#albumPhoto";
  
  /**
   * Leaves resource unassigned, so a subclass must set it before calling any accessor or isType,
   * all of which dereference it.
   */
  protected Music() {
    
  }

  /**
   * Sets the underlying resource 
   * @param r (edu.stanford.prpl.api.Resource) PRPL resource
   */
  public Music(Resource r) {
    this.resource = r;
    // The check prevents a second Music type URI when an already typed resource is wrapped again.
    if (!isType()) {
      this.resource.addType(CLASS_NAME_URI);
    }
  }
  
  
  public Object[] getTrack() {
    return this.resource.getMetadata(TRACK_URI);
  }
  public void setTrack(Object... values) {
    this.resource.setMetadata(TRACK_URI, values);
  }
  public void addTrack(Object... values) {
    this.resource.addMetadata(TRACK_URI, values);
  }

  public Object[] getArtist() {
    return this.resource.getMetadata(ARTIST_URI);
  }
  public void setArtist(Object... values) {
    this.resource.setMetadata(ARTIST_URI, values);
  }
  public void addArtist(Object... values) {
    this.resource.addMetadata(ARTIST_URI, values);
  }

  public Object[] getGenre() {
    return this.resource.getMetadata(GENRE_URI);
  }
  public void setGenre(Object... values) {
    this.resource.setMetadata(GENRE_URI, values);
  }
  public void addGenre(Object... values) {
    this.resource.addMetadata(GENRE_URI, values);
  }

  public Object[] getTitle() {
    return this.resource.getMetadata(TITLE_URI);
  }
  public void setTitle(Object... values) {
    this.resource.setMetadata(TITLE_URI, values);
  }
  public void addTitle(Object... values) {
    this.resource.addMetadata(TITLE_URI, values);
  }

  /**
   * Year values come back as plain Objects, so callers must cast or convert them. Nothing in this
   * class checks value types on set or add.
   */
  public Object[] getYear() {
    return this.resource.getMetadata(YEAR_URI);
  }
  public void setYear(Object... values) {
    this.resource.setMetadata(YEAR_URI, values);
  }
  public void addYear(Object... values) {
    this.resource.addMetadata(YEAR_URI, values);
  }

  public Object[] getAlbum() {
    return this.resource.getMetadata(ALBUM_URI);
  }
  public void setAlbum(Object... values) {
    this.resource.setMetadata(ALBUM_URI, values);
  }
  public void addAlbum(Object... values) {
    this.resource.addMetadata(ALBUM_URI, values);
  }

  public Object[] getAlbumPhoto() {
    return this.resource.getMetadata(ALBUMPHOTO_URI);
  }
  public void setAlbumPhoto(Object... values) {
    this.resource.setMetadata(ALBUMPHOTO_URI, values);
  }
  public void addAlbumPhoto(Object... values) {
    this.resource.addMetadata(ALBUMPHOTO_URI, values);
  }

  
  /**
   * binarySearch only works on sorted input, hence the sort; a found value gives a non-negative
   * index. For example, {…#Music, …#Content} sorts to Content, Music and finds Music at index 1.
   */
  protected boolean isType() {
    String[] types = this.resource.getTypes();
    Arrays.sort(types);
    if (Arrays.binarySearch(types, CLASS_NAME_URI)>=0)
      return true;
    return false;
  }

}
