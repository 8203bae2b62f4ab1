/*
 * Wraps a Resource as a phone number that defines no properties of its own: the constructor
 * assigns the resource first and then calls addType with the PhoneNumber URI only when isType,
 * which sorts getTypes and binary-searches it, reports the URI missing.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

public class PhoneNumber extends AbstractResourceWrapper {
    public static final String CLASS_NAME = "PhoneNumber";
    public static final String CLASS_NAME_URI = "http://prpl.stanford.edu/#PhoneNumber";

    protected PhoneNumber() {
    }

    public PhoneNumber(Resource r) {
        this.resource = r;
        if (!isType()) {
            this.resource.addType(CLASS_NAME_URI);
        }
    }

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
