/*
 * Wraps a Resource as a person record: the constructor tags the resource with the Person type URI
 * unless it already carries it, and each accessor then reads or writes one metadata property keyed
 * by a *_URI constant. Getters return whatever getMetadata gives, set methods forward to
 * setMetadata and add methods forward to addMetadata, so the Resource decides how stored values
 * are replaced or appended. This class declares no instance state of its own, so two wrappers over
 * one resource see the same data.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

public class Person extends AbstractResourceWrapper {
    /**
     * Type URI that the constructor adds and isType searches for; if it changes, resources tagged
     * with the old value fail the check and get the new type added beside it.
     */
    public static final String CLASS_NAME = "Person";
    public static final String CLASS_NAME_URI = "http://prpl.stanford.edu/#Person";

    /**
     * Short property names, each equal to the text after '#' in the matching *_URI constant; the
     * accessors here key metadata only by the URI forms.
     */
    public static final String PHONENUMBER = "phoneNumber";
    public static final String FIRSTNAME = "firstName";
    public static final String KNOWS = "knows";
    public static final String PHOTO = "photo";
    public static final String LOCATION = "location";
    public static final String FULLNAME = "fullName";
    public static final String CURRENTLOCATION = "currentLocation";
    public static final String ACCOUNT = "account";
    public static final String LASTNAME = "lastName";
    public static final String EMAILADDRESS = "emailAddress";
    public static final String MAILINGADDRESS = "mailingAddress";
    public static final String PREFERENCE = "preference";

    public static final String PHONENUMBER_URI = "http://prpl.stanford.edu/#phoneNumber";
    public static final String FIRSTNAME_URI = "http://prpl.stanford.edu/#firstName";
    public static final String KNOWS_URI = "http://prpl.stanford.edu/#knows";
    public static final String PHOTO_URI = "http://prpl.stanford.edu/#photo";
    public static final String LOCATION_URI = "http://prpl.stanford.edu/#location";
    public static final String FULLNAME_URI = "http://prpl.stanford.edu/#fullName";
    public static final String CURRENTLOCATION_URI = "http://prpl.stanford.edu/#currentLocation";
    public static final String ACCOUNT_URI = "http://prpl.stanford.edu/#account";
    public static final String LASTNAME_URI = "http://prpl.stanford.edu/#lastName";
    public static final String EMAILADDRESS_URI = "http://prpl.stanford.edu/#emailAddress";
    /**
     * Hashed email is a property separate from EMAILADDRESS_URI; nothing in this class derives one
     * from the other or keeps them in step.
     */
    public static final String HASH_EMAILADDRESS_URI = "http://prpl.stanford.edu/#hashEmailAddress";
    public static final String MAILINGADDRESS_URI = "http://prpl.stanford.edu/#mailingAddress";
    public static final String PREFERENCE_URI = "http://prpl.stanford.edu/#preference";
    
    public static final String FACEBOOK_STATUS_URI = "http://prpl.stanford.edu/#fbStatus";
	public static final String PROFILE_PHOTO_URI = "http://prpl.stanford.edu/#profilePhoto";

    /**
     * Does not assign resource itself, yet every accessor and isType dereference this.resource, so
     * code creating an instance this way has to supply the resource before using it.
     */
    protected Person() {
    }

    /**
     * resource is assigned before isType runs because isType reads it; a null r makes getTypes
     * throw NullPointerException. When the type URI is already listed, addType is skipped.
     */
    public Person(Resource r) {
        this.resource = r;
        if (!isType()) {
            this.resource.addType(CLASS_NAME_URI);
        }
    }

    public Object[] getPhoneNumber() {
        return this.resource.getMetadata(PHONENUMBER_URI);
    }

    /**
     * Varargs: setPhoneNumber(a, b) passes the array {a, b}, setPhoneNumber() passes an empty
     * array, and a lone null argument arrives as a null array, not as one null value; every setter
     * and adder here behaves the same.
     */
    public void setPhoneNumber(Object... values) {
        this.resource.setMetadata(PHONENUMBER_URI, values);
    }

    /**
     * Forwards to addMetadata rather than setMetadata; whether earlier values stay is up to the
     * Resource.
     */
    public void addPhoneNumber(Object... values) {
        this.resource.addMetadata(PHONENUMBER_URI, values);
    }

    public Object[] getFirstName() {
        return this.resource.getMetadata(FIRSTNAME_URI);
    }

    public void setFirstName(Object... values) {
        this.resource.setMetadata(FIRSTNAME_URI, values);
    }

    public void addFirstName(Object... values) {
        this.resource.addMetadata(FIRSTNAME_URI, values);
    }

    public Object[] getKnows() {
        return this.resource.getMetadata(KNOWS_URI);
    }

    public void setKnows(Object... values) {
        this.resource.setMetadata(KNOWS_URI, values);
    }

    public void addKnows(Object... values) {
        this.resource.addMetadata(KNOWS_URI, values);
    }

    public Object[] getPhoto() {
        return this.resource.getMetadata(PHOTO_URI);
    }

    public void setPhoto(Object... values) {
        this.resource.setMetadata(PHOTO_URI, values);
    }

    public void addPhoto(Object... values) {
        this.resource.addMetadata(PHOTO_URI, values);
    }

    public Object[] getLocation() {
        return this.resource.getMetadata(LOCATION_URI);
    }

    public void setLocation(Object... values) {
        this.resource.setMetadata(LOCATION_URI, values);
    }

    public void addLocation(Object... values) {
        this.resource.addMetadata(LOCATION_URI, values);
    }

    public Object[] getFullName() {
        return this.resource.getMetadata(FULLNAME_URI);
    }

    public void setFullName(Object... values) {
        this.resource.setMetadata(FULLNAME_URI, values);
    }

    public void addFullName(Object... values) {
        this.resource.addMetadata(FULLNAME_URI, values);
    }

    public Object[] getCurrentLocation() {
        return this.resource.getMetadata(CURRENTLOCATION_URI);
    }

    public void setCurrentLocation(Object... values) {
        this.resource.setMetadata(CURRENTLOCATION_URI, values);
    }

    public void addCurrentLocation(Object... values) {
        this.resource.addMetadata(CURRENTLOCATION_URI, values);
    }

    public Object[] getAccount() {
        return this.resource.getMetadata(ACCOUNT_URI);
    }

    public void setAccount(Object... values) {
        this.resource.setMetadata(ACCOUNT_URI, values);
    }

    public void addAccount(Object... values) {
        this.resource.addMetadata(ACCOUNT_URI, values);
    }

    public Object[] getLastName() {
        return this.resource.getMetadata(LASTNAME_URI);
    }

    public void setLastName(Object... values) {
        this.resource.setMetadata(LASTNAME_URI, values);
    }

    public void addLastName(Object... values) {
        this.resource.addMetadata(LASTNAME_URI, values);
    }

    public Object[] getEmailAddress() {
        return this.resource.getMetadata(EMAILADDRESS_URI);
    }

    public void setEmailAddress(Object... values) {
        this.resource.setMetadata(EMAILADDRESS_URI, values);
    }

    public void addEmailAddress(Object... values) {
        this.resource.addMetadata(EMAILADDRESS_URI, values);
    }
    
    public Object[] getHashEmailAddress() {
        return this.resource.getMetadata(HASH_EMAILADDRESS_URI);
    }

    public void setHashEmailAddress(Object... values) {
        this.resource.setMetadata(HASH_EMAILADDRESS_URI, values);
    }

    public void addHashEmailAddress(Object... values) {
        this.resource.addMetadata(HASH_EMAILADDRESS_URI, values);
    }    

    public Object[] getMailingAddress() {
        return this.resource.getMetadata(MAILINGADDRESS_URI);
    }

    public void setMailingAddress(Object... values) {
        this.resource.setMetadata(MAILINGADDRESS_URI, values);
    }

    public void addMailingAddress(Object... values) {
        this.resource.addMetadata(MAILINGADDRESS_URI, values);
    }

    public Object[] getPreference() {
        return this.resource.getMetadata(PREFERENCE_URI);
    }

    public void setPreference(Object... values) {
        this.resource.setMetadata(PREFERENCE_URI, values);
    }

    public void addPreference(Object... values) {
        this.resource.addMetadata(PREFERENCE_URI, values);
    }

    public Object[] getFBStatus() {
        return this.resource.getMetadata(FACEBOOK_STATUS_URI);
    }

	public void setFBStatus(Object... values) {
		this.resource.setMetadata(FACEBOOK_STATUS_URI, values);
	}    
	
    public Object[] getProfilePhoto() {
        return this.resource.getMetadata(PROFILE_PHOTO_URI);
    }

	public void setProfilePhoto(Object... values) {
		this.resource.setMetadata(PROFILE_PHOTO_URI, values);
	}    
	
    /**
     * Sorting comes first because binarySearch needs a sorted array and is undefined otherwise.
     * Example: types {#Video, #Person} sorts to {#Person, #Video} and the search finds index 0, so
     * true; for {#Photo} it returns -1, the insertion point 0 encoded as -(0)-1, so false, as it
     * also is for an empty array. The sort reorders the array getTypes returned.
     */
    protected boolean isType() {
        String[] types = this.resource.getTypes();
        Arrays.sort(types);
        if (Arrays.binarySearch(types, CLASS_NAME_URI) >= 0) {
            return true;
        } else {
            return false;
        }
    }

}
