/*
 * Wraps a Resource as a photo: the constructor adds the Photo type URI when isType does not find
 * it, and the accessors read and write metadata under the *_URI constants. The thumbnail itself
 * and its HTTP URL are separate properties, as are the photo's HTTP URL, resolution, camera make
 * and model, caption and album. Thumbnail, resolution and camera properties have get, set and add
 * methods; the two URL properties, caption and album have get and set only.
 */
package edu.stanford.prpl.app.common.resource.type;

import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;

import java.util.Arrays;

public class Photo extends AbstractResourceWrapper {
    public static final String CLASS_NAME = "Photo";
    public static final String CLASS_NAME_URI = "http://prpl.stanford.edu/#Photo";

    /**
     * Short names match the text after '#' in the URI constants below; the accessors use only the
     * URI forms.
     */
    public static final String THUMBNAIL = "thumbnail";
    public static final String RESOLUTION = "resolution";
    public static final String CAMERAMAKE = "cameraMake";
    public static final String CAMERAMODEL = "cameraModel";
    public static final String THUMBNAILHTTPURL = "thumbnailHttpURL";
    public static final String PHOTOHTTPURL = "photoHttpURL";
    public static final String CAPTION = "caption";
    public static final String ALBUM = "album";

    public static final String THUMBNAIL_URI = "http://prpl.stanford.edu/#thumbnail";
    public static final String RESOLUTION_URI = "http://prpl.stanford.edu/#resolution";
    public static final String CAMERAMAKE_URI = "http://prpl.stanford.edu/#cameraMake";
    public static final String CAMERAMODEL_URI = "http://prpl.stanford.edu/#cameraModel";
    public static final String THUMBNAILHTTPURL_URI = "http://prpl.stanford.edu/#thumbnailHttpURL";
    public static final String PHOTOHTTPURL_URI = "http://prpl.stanford.edu/#photoHttpURL";
    public static final String CAPTION_URI = "http://prpl.stanford.edu/#caption";
    public static final String ALBUM_URI = "http://prpl.stanford.edu/#album";

    protected Photo() {
    }

    /**
     * resource must be set before isType, which reads it; the constructor calls addType only when
     * the Photo URI is missing from the resource's types.
     */
    public Photo(Resource r) {
        this.resource = r;
        if (!isType()) {
            this.resource.addType(CLASS_NAME_URI);
        }
    }
    
    public Object[] getThumbnail() {
        return this.resource.getMetadata(THUMBNAIL_URI);
    }

    public void setThumbnail(Object... values) {
        this.resource.setMetadata(THUMBNAIL_URI, values);
    }
    
    /**
     * Reads the thumbnail's HTTP URL property, distinct from THUMBNAIL_URI read by getThumbnail,
     * so writing one does not fill in the other here.
     */
    public Object[] getThumbnailHttpURL() {
        return this.resource.getMetadata(THUMBNAILHTTPURL_URI);
    }

    public void setThumbnailHttpURL(Object... values) {
        this.resource.setMetadata(THUMBNAILHTTPURL_URI, values);
    }   
    
    public Object[] getPhotoHttpURL() {
        return this.resource.getMetadata(PHOTOHTTPURL_URI);
    }

    public void setPhotoHttpURL(Object... values) {
        this.resource.setMetadata(PHOTOHTTPURL_URI, values);
    }
    
    /**
     * Appends via addMetadata, unlike setThumbnail; how existing values are kept is up to the
     * Resource.
     */
    public void addThumbnail(Object... values) {
        this.resource.addMetadata(THUMBNAIL_URI, values);
    }

    public Object[] getResolution() {
        return this.resource.getMetadata(RESOLUTION_URI);
    }

    public void setResolution(Object... values) {
        this.resource.setMetadata(RESOLUTION_URI, values);
    }

    public void addResolution(Object... values) {
        this.resource.addMetadata(RESOLUTION_URI, values);
    }

    public Object[] getCameraMake() {
        return this.resource.getMetadata(CAMERAMAKE_URI);
    }

    public void setCameraMake(Object... values) {
        this.resource.setMetadata(CAMERAMAKE_URI, values);
    }

    public void addCameraMake(Object... values) {
        this.resource.addMetadata(CAMERAMAKE_URI, values);
    }

    public Object[] getCameraModel() {
        return this.resource.getMetadata(CAMERAMODEL_URI);
    }

    public void setCameraModel(Object... values) {
        this.resource.setMetadata(CAMERAMODEL_URI, values);
    }

    public void addCameraModel(Object... values) {
        this.resource.addMetadata(CAMERAMODEL_URI, values);
    }

    public Object[] getCaption() {
        return this.resource.getMetadata(CAPTION_URI);
    }

    public void setCaption(Object... values) {
        this.resource.setMetadata(CAPTION_URI, values);
    }

    public Object[] getAlbum() {
        return this.resource.getMetadata(ALBUM_URI);
    }

    public void setAlbum(Object... values) {
        this.resource.setMetadata(ALBUM_URI, values);
    }

    /**
     * binarySearch is only defined on a sorted array, hence the sort first; a result of 0 or more
     * means the Photo URI was found, while a negative insertion-point code means absent, which is
     * also the result for an empty array.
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
