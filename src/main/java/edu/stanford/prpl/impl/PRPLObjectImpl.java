package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.PRPLObject;
import edu.stanford.prpl.api.PRPLObjectManager;

/**
 * Base implementation for all objects that are managed
 * by the PRPLObjectStore.
 *
 */
public abstract class PRPLObjectImpl implements PRPLObject {
	
	//////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
	public static final String PRPL_URI = PRPLConstants.PRPL_PREFIX + "prplURI";
	public static final String NAME_URI = PRPLConstants.PRPL_PREFIX + "name";
	public static final String TYPE_URI = PRPLConstants.RDF_PREFIX + "type";
    public static final String TAG_URI = PRPLConstants.PRPL_PREFIX + "tag";
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Variables
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    protected PRPLObjectManager prplObjectManager;
    
    //We need both the object uri and hash code even before the data
    //has been retrieved for populating object types (e.g. datatypes to friend, groups, etc).
    protected String objectURI;
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    //////////////////////////////////////////////////////////////////////////////////////////
    protected PRPLObjectImpl(String objectURI) {
		this.objectURI = objectURI;
	}
	
	public PRPLObjectImpl(String objectURI, PRPLObjectManager objectManager) {
		this(objectURI);
		this.prplObjectManager = objectManager;
	}
	
	/**
	 * Two objects are equal when their URIs match, whatever their subclass or manager.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PRPLObjectImpl))
			return false;

		PRPLObjectImpl that = (PRPLObjectImpl) o;

		// objectURI must be non-null, or equals and hashCode throw NullPointerException.
		if (!objectURI.equals(that.objectURI))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// This is consistent with equals, so objects keyed by the same URI collapse in hash sets
		// and maps.
		return objectURI.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// getURI comes from the subclass, so the string form is the object URI.
		return getURI();
	}
}
