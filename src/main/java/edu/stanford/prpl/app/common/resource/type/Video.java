/*
 * Tags a wrapped Resource with the Video type URI when isType, a sort followed by binary search
 * over getTypes, does not find it; no property accessors are defined.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

public class Video extends AbstractResourceWrapper {
    public static final String CLASS_NAME = "Video";
    public static final String CLASS_NAME_URI = "http://prpl.stanford.edu/#Video";

    protected Video() {
    }

    public Video(Resource r) {
        this.resource = r;
        if (!isType()) {
            this.resource.addType(CLASS_NAME_URI);
        }
    }

    protected boolean isType() {
        String[] types = this.resource.getTypes();
        // Without this sort, binarySearch could miss a listed URI.
        Arrays.sort(types);
        if (Arrays.binarySearch(types, CLASS_NAME_URI) >= 0) {
            return true;
        } else {
            return false;
        }
    }

}
