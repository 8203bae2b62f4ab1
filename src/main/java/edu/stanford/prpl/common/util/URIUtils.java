package edu.stanford.prpl.common.util;

import edu.stanford.prpl.api.PRPLObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The URIUtils class implements static helper methods for generating, parsing,
 * and identifying URIs for use within the PRPL service framework.
 */
public class URIUtils {

	/** The scheme identifier for all PRPL URIs */
	public static final String PRPL_SCHEME = "prpl";

	/** URI format string for the Identity URI */
	private static final String IDENTITY_URI_FORMAT = PRPL_SCHEME + "://identity/#{0}";

	/** URI format string for the Group URI */
	private static final String GROUP_URI_FORMAT = PRPL_SCHEME + "://group/{0}#{1}";

	/** URI format string for a resource URI */
	private static final String RESOURCE_URI_FORMAT = PRPL_SCHEME + "://resource/{0}#{1}";

	/** URI format string for a device URI */
	private static final String DEVICE_URI_FORMAT = PRPL_SCHEME + "://device/{0}#{1}";

	/** URI format string for a Security URI */
	private static final String SECURITY_URI_FORMAT = PRPL_SCHEME + "://security/#{0}";

	/** URI format string for an Policy URI */
	private static final String POLICY_URI_FORMAT = PRPL_SCHEME + "://policy/{0}#{1}";

	/** URIformat string for a Service URI */
	private static final String SERVICE_URI_FORMAT = PRPL_SCHEME + "://service/{0}#{1}";

	/**
	 * Parses and returns the friendly device name from a given device URI.
	 *
	 * @param deviceURI the URI of the device
	 * @return the device name
	 */
	public static String getDeviceName(String deviceURI) {
		if(isDeviceURI(deviceURI)) {
			// First, remove the device part of the URI
			deviceURI = deviceURI.replaceFirst(PRPL_SCHEME + "://device/", "");

			// Now, get and return the device name
			deviceURI = deviceURI.substring(deviceURI.indexOf('#') + 1);
			return deviceURI;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns a device URI based on the Identity and the Device name.
	 *
	 * @param identityKey The encoded public key for this device's owner
	 * @param deviceName The name of the device
	 * @return The appropriate device URI
	 */
	public static String getDeviceURI(String identityKey, String deviceName) {
		// MessageFormat inserts String arguments verbatim; a null argument becomes the text
		// "null".
		return MessageFormat.format(DEVICE_URI_FORMAT, identityKey, deviceName);
	}

	/**
	 * Constructs a URI using the given Group name and encoded public Key value from the Group owner.
	 *
	 * @param identityKey The encoded public key for this group's owner
	 * @param groupName The name of the group
	 * @return The group URI
	 */
	public static String getGroupURI(String identityKey, String groupName) {
		return MessageFormat.format(GROUP_URI_FORMAT, identityKey, groupName);
	}

	/**
	 * Parses the name of the group from the given Group URI or <code>null</code>.
	 */
	public static String getGroupName(String groupURI) {
		if (isGroupURI(groupURI)) {
			return groupURI.substring(groupURI.indexOf('#') + 1);
		}
		return null;
	}

	/**
	 * Parses the encoded public key for the owner of the Group from the given Group URI or
	 * <code>null</code> if the URI is not a Group URI.
	 */
	public static String getGroupOwnerKey(String groupURI) {
		if (isGroupURI(groupURI)) {
			groupURI = groupURI.replaceFirst(PRPL_SCHEME + "://group/", "");
			// The key is the text between the prefix and the first '#'. A group URI with no '#'
			// throws StringIndexOutOfBoundsException.
			groupURI = groupURI.substring(0, groupURI.indexOf('#'));
			return groupURI;
		}
		return null;
	}

	/**
	 * Returns the encoded public key for the given identity URI. Returns <code>null</code> if the
	 * given URI is not a identity URI.
	 */
	public static String getIdentityKey(String identityURI) {
		if (isIdentityURI(identityURI)) {
			return identityURI.replaceFirst(PRPL_SCHEME + "://identity/#", "");
		}
		return null;
	}

	/**
	 * Returns the URI associated with the encoded public key for an Identity.
	 *
	 * @param identityKey The encoded public key for an Identity
	 * @return The URI associated with the Identity
	 */
	public static String getIdentityURI(String identityKey) {
		return MessageFormat.format(IDENTITY_URI_FORMAT, identityKey);
	}

	/**
	 * Returns the URIs of the objects in the given List, or <code>null</code> if the List is
	 * <code>null</code>.
	 */
	public static List<String> getPRPLObjectURIs(List<? extends PRPLObject> prplObjects) {
		if(prplObjects == null) return null;
		List<String> objectURIs = new LinkedList<String>();
		for (int i = 0; i < prplObjects.size(); i++) {
			// instanceof is false for null, so null list elements are skipped, as in the array
			// version.
			if (prplObjects.get(i) instanceof PRPLObject) {
				PRPLObject prplObject = (PRPLObject)prplObjects.get(i);
				objectURIs.add(prplObject.getURI());
			}
		}
		return objectURIs;
	}

	/**
	 * Returns the URIs of the non-null objects in the given array, or <code>null</code> if the
	 * array is <code>null</code>.
	 */
	public static String[] getPRPLObjectURIs(PRPLObject[] prplObjects) {
		if(prplObjects == null) return null;
		java.util.List<String> list = new ArrayList<String>();
		for (int i = 0; i < prplObjects.length; i++) {
			if (prplObjects[i] != null) {
				list.add(prplObjects[i].getURI());
			}
		}
		// An empty or all-null array gives a zero-length array, not null.
		return list.toArray(new String[0]);
	}

	/**
	 * Returns the URI associated with a Resource for a given resource key and UUID.
	 *
	 * @param identityKey The encoded public key for the resource
	 * @param uuid The resource UUID
	 * @return The URI associated with the resource
	 */
	public static String getResourceURI(String identityKey, String uuid) {
		return MessageFormat.format(RESOURCE_URI_FORMAT, identityKey, uuid);
	}

	/**
	 * Returns the URI for the given service key and service UUID.
	 */
	public static String getServiceURI(String identityKey, String uuid) {
		return MessageFormat.format(SERVICE_URI_FORMAT, identityKey, uuid);
	}

	/**
	 * Returns the URI associated with a Policy for a given policy key and UUID.
	 *
	 * @param identityKey The encoded public key for the policy
	 * @param uuid The policy UUID
	 * @return The URI associated with the policy
	 */
	public static String getPolicyURI(String identityKey, String uuid) {
		return MessageFormat.format(POLICY_URI_FORMAT, identityKey, uuid);
	}

	/**
	 * Returns the encoded public key of the owner of a given Resource URI or <code>null</code> if
	 * the URI not a resource URI.
	 */
	public static String getResourceOwnerKey(String resourceURI) {
		if (isResourceURI(resourceURI)) {
			resourceURI = resourceURI.replaceFirst(PRPL_SCHEME + "://resource/", "");
			// As with groups, the key ends at the first '#', and a URI without '#' throws
			// StringIndexOutOfBoundsException.
			resourceURI = resourceURI.substring(0, resourceURI.indexOf('#'));
			return resourceURI;
		}
		return null;
	}

	/**
	 * Returns the unique resource identifier parsed out of a given Resource URI. Note that calling
	 * this method on on a non-resource URI may result in undefined behavior.
	 */
	public static String getResourceUUID(String resourceURI) {
		// This uses the last '#', whereas getResourceOwnerKey uses the first. With no '#',
		// lastIndexOf gives -1, so the whole string is returned.
		return resourceURI.substring(resourceURI.lastIndexOf("#") + 1);
	}

	/**
	 * Returns the Security token (aka. the public key) of the Identity the given Security URI is
	 * pointing to or <code>null</code> if the given URI is not a Security URI.
	 */
	public static String getSecurityToken(String securityURI) {
		if (isSecurityURI(securityURI)) {
			// Like getIdentityKey, a security URI without "#" after the prefix is returned
			// unchanged.
			return securityURI.replaceFirst(PRPL_SCHEME + "://security/#", "");
		}
		return null;
	}

	/**
	 * Returns the Security URI for the Identity associated with the given token (the given
	 * Identity's public key).
	 */
	public static String getSecurityURI(String securityToken) {
		return MessageFormat.format(SECURITY_URI_FORMAT, securityToken);
	}

	/**
	 * Determines if the given URI is a PRPL device URI or not
	 */
	public static boolean isDeviceURI(String URI) {
		if (URI == null) {
			return false;
		}
		// This is a case-sensitive prefix test only; the rest of the URI is not validated.
		if (URI.startsWith(PRPL_SCHEME + "://device/")) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the given URI is a PRPL group URI or not
	 */
	public static boolean isGroupURI(String URI) {
		if (URI == null) {
			return false;
		}
		if (URI.startsWith(PRPL_SCHEME + "://group/")) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the given URI is a PRPL identity URI or not
	 */
	public static boolean isIdentityURI(String URI) {
		if (URI == null) {
			return false;
		}
		if (URI.startsWith(PRPL_SCHEME + "://identity/")) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the given URI is a PRPL scheme URI or not
	 */
	public static boolean isPRPLURI(String URI) {
		// Service and policy URIs are not tested here, so this returns false for URIs made by
		// getServiceURI and getPolicyURI.
		return URIUtils.isDeviceURI(URI) || URIUtils.isGroupURI(URI) || URIUtils.isIdentityURI(URI) || URIUtils.isResourceURI(URI) || URIUtils.isSecurityURI(URI);
	}

	/**
	 * Determines if the given URI is a PRPL resource URI or not
	 */
	public static boolean isResourceURI(String URI) {
		if (URI == null) {
			return false;
		}
		if (URI.startsWith(PRPL_SCHEME + "://resource/")) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the given URI is a PRPL Security URI or not
	 */
	public static boolean isSecurityURI(String URI) {
		if (URI == null) {
			return false;
		}
		if (URI.startsWith(PRPL_SCHEME + "://security/")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the URI of a PRPLObject, or null if the object is null
	 */
	public static String getPRPLObjectURI(PRPLObject obj){
		return (obj!=null?obj.getURI():null);
	}
}
