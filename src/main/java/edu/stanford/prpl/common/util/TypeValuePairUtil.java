/*
 * Turns values into two-element string arrays of a type tag and a text form, and turns such arrays
 * back into values. toTypeValuePair and fromTypeValuePair must agree on the tag strings.
 * deserializeTypeValuePairs decodes an array of such pairs. Plain values travel as their text.
 * PRPL objects travel as their URI and are rebuilt through the object manager when one is given,
 * or as bare implementation objects otherwise.
 */
package edu.stanford.prpl.common.util;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.AbstractResourceWrapper;
import edu.stanford.prpl.impl.BlobResourceImpl;
import edu.stanford.prpl.impl.DeviceImpl;
import edu.stanford.prpl.impl.GroupImpl;
import edu.stanford.prpl.impl.IdentityImpl;
import edu.stanford.prpl.impl.ResourceImpl;

import java.util.Calendar;
import java.util.Date;

public class TypeValuePairUtil {
	/**
	 * Tags for URI-carried objects, shared by encoder and decoder; changing one breaks decoding of
	 * already encoded pairs.
	 */
	public static final String
	PRPL_RESOURCE = "prpl-resource",
	PRPL_BLOBRESOURCE = "prpl-blobresource",
	PRPL_GROUP = "prpl-group",
	PRPL_IDENTITY = "prpl-identity",
	PRPL_DEVICE = "prpl-device";

	/**
	 * Checks run in order and the first match wins. BlobResource is tested before Resource, so a
	 * value that is both gets the blob tag.
	 */
	public static String[] toTypeValuePair(Object value) {
		if (value instanceof Integer) {
			return new String[]{"int", value.toString()};
		}
		if (value instanceof Float) {
			return new String[]{"float", value.toString()};
		}
		if (value instanceof Double) {
			return new String[]{"double", value.toString()};
		}
		if (value instanceof Long) {
			return new String[]{"long", value.toString()};
		}
		if (value instanceof Boolean) {
			return new String[]{"boolean", value.toString()};
		}
		if (value instanceof Calendar) {
			return new String[]{"calendar", Long.toString(((Calendar)value).getTimeInMillis())};
		}
		// Date reuses the "calendar" tag, so a Date comes back from decoding as a Calendar with
		// the same millisecond time.
		if (value instanceof Date) {
			return new String[]{"calendar", Long.toString(((Date)value).getTime())};
		}
		if (value instanceof String) {
			return new String[]{"string", value.toString()};
		}
		if(value instanceof Short){
			return new String[]{"short", value.toString()};
		}
		if (value instanceof BlobResource) {
			return new String[]{PRPL_BLOBRESOURCE, ((BlobResource)value).getURI()};
		}
		if ((value instanceof Resource)) {
			return new String[]{PRPL_RESOURCE, ((Resource)value).getURI()};
		}
		if ((value instanceof Group)) {
			return new String[]{PRPL_GROUP, ((Group)value).getURI()};
		}
		if ((value instanceof Identity)) {
			return new String[]{PRPL_IDENTITY, ((Identity)value).getURI()};
		}
		if ((value instanceof Device)) {
			return new String[]{PRPL_DEVICE, ((Device)value).getURI()};
		}
		// A wrapper is encoded by the URI of the resource it wraps, with the blob tag when that
		// resource is a BlobResource.
		if ((value instanceof AbstractResourceWrapper)) {
			Resource resource = ((AbstractResourceWrapper)value).asResource();
			if (resource instanceof BlobResource) {
				return new String[]{PRPL_BLOBRESOURCE, ((BlobResource)resource).getURI()};
			}
			return new String[]{PRPL_RESOURCE, resource.getURI()};
		}

		// null becomes ["unknown", "null"], which decodes back to null; any other unmatched object
		// is reduced to its toString text.
		return new String[]{"unknown", value == null ? "null" : value.toString()};
	}

	/**
	 * Numeric tags parse with valueOf, so malformed text such as ["int", "1.5"] throws
	 * NumberFormatException.
	 */
	public static Object fromTypeValuePair(String[] typeValuePair, PRPLObjectManager prplObjectManager) {
		if (typeValuePair.length != 2) {
			throw new IllegalArgumentException("Argument must be String[] of length 2!");
		}
		String type = typeValuePair[0];
		String value = typeValuePair[1];

		if (type.equals("int")) {
			return Integer.valueOf(value);
		}
		if (type.equals("float")) {
			return Float.valueOf(value);
		}
		if (type.equals("double")) {
			return Double.valueOf(value);
		}
		if (type.equals("long")) {
			return Long.valueOf(value);
		}
		if (type.equals("boolean")) {
			return Boolean.valueOf(value);
		}
		if (type.equals("calendar")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Long.valueOf(value));
			return calendar;
		}
		if (type.equals("string")) {
			return value;
		}
		if(type.equals("short")){
			return Short.valueOf(value);
		}
		if (type.equals(PRPL_BLOBRESOURCE)) {
			return prplObjectManager != null ? prplObjectManager.getResourceManager().getBlobResource(value) : new BlobResourceImpl(value, null);
		}
		if (type.equals(PRPL_RESOURCE)) {
			return prplObjectManager != null ? prplObjectManager.getResourceManager().getResource(value) : new ResourceImpl(value, null);
		}
		if (type.equals(PRPL_GROUP)) {
			return prplObjectManager != null ? prplObjectManager.getGroupManager().getGroupByURI(value) : new GroupImpl(value, null);
		}
		if (type.equals(PRPL_IDENTITY)) {
			// Identities are always built directly rather than fetched from a manager; only the
			// manager reference differs.
			return prplObjectManager != null ? new IdentityImpl(value, prplObjectManager) : new IdentityImpl(value, null);
		}
		if (type.equals(PRPL_DEVICE)) {
			return prplObjectManager != null ? prplObjectManager.getDeviceManager().getDevice(value) : new DeviceImpl(value, null);
		}
		
		// Unknown tags fall back to the raw text, except "null", which becomes null. A real String
		// "null" carries the "string" tag and is returned above, so it stays a String.
		return "null".equals(value) ? null : value;
	}

	/**
	 * Each element must be an Object[] holding two Strings at positions 0 and 1; other shapes
	 * throw ClassCastException. Results keep the input order.
	 */
	public static Object[] deserializeTypeValuePairs(Object[] encodedParameters, PRPLObjectManager prplObjectManager) {
		Object[] result = new Object[encodedParameters.length];
		for(int i =0;i<encodedParameters.length;i++){
			Object[] enc = (Object[]) encodedParameters[i];
			String[] typeValuePair = {(String)enc[0],(String)enc[1]};
			result[i] = fromTypeValuePair(typeValuePair, prplObjectManager);
		}
		return result;
	}
}
