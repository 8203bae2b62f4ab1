/*
 * Wraps a device URI as a Device whose getters, apart from getURI, ask the DeviceManager on each
 * call, so nothing about the device is held locally. Role checks fetch the device's role array and
 * search it for one role string. getCurrentDeviceInfo is static: it builds a map from metadata
 * property URIs to string values that describes the local machine, using local properties and the
 * configured server URLs.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.common.util.IPAddressUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.URLUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DumbDeviceImpl extends PRPLObjectImpl implements Device {
    /* Role Device metadata */
	public static final String PCB_DEVICE = "PCB";
	public static final String BLOB_SERVER_DEVICE = "BLOB";
	public static final String CACHE_DEVICE = "CACHE";
	
	public static final String ROLE_URI = "http://prpl.stanford.edu/#role";
	public static final String SERVER_URL_URI = "http://prpl.stanford.edu/#serverURL";
	public static final String ACTIVE_URI = "http://prpl.stanford.edu/#active";
	public static final String ACCEPTS_UPLOADS_URI = "http://prpl.stanford.edu/#active";

	PRPLObjectManager.DeviceManager deviceManager;
	
    private static Device currDevice;
    
	public DumbDeviceImpl(String deviceURI, PRPLObjectManager objManager) {
		super(deviceURI, objManager);
		deviceManager = objManager.getDeviceManager();
	}

	@Override
	public String getName() {
		return deviceManager.getDeviceName(objectURI);
	}

	@Override
	public URL getServerURL() {
		return deviceManager.getDeviceServerURL(objectURI);
	}
	
	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public boolean isBlobServer() {
		String[] roles = deviceManager.getDeviceRoles(objectURI);
		// Arrays.binarySearch gives a reliable answer only when roles is sorted in natural String
		// order. A non-negative index means the role is present.
		return Arrays.binarySearch(roles, BLOB_SERVER_DEVICE.toUpperCase()) >= 0;
	}

	@Override
	public boolean isCache() {
		String[] roles = deviceManager.getDeviceRoles(objectURI);
		return Arrays.binarySearch(roles, CACHE_DEVICE.toUpperCase()) >= 0;
	}

	@Override
	public boolean isPCB() {
		String[] roles = deviceManager.getDeviceRoles(objectURI);
		return Arrays.binarySearch(roles, PCB_DEVICE.toUpperCase()) >= 0;
	}

    /**
     * The device URI is derived from the user key and device name. The server URL is the SSL API
     * URL whenever one is configured, and the plain API URL otherwise. For example, if
     * getServerApiSslURL returns a URL, isSSL is true and that URL's string is stored under
     * SERVER_URL_URI. Absent properties go into the HashMap as null values.
     */
    public static Map<String, String> getCurrentDeviceInfo() {
        IPAddressUtils.getHostInterfaceIP();
        
        String userKey = PRPLProperties.getProperty("prpl.user.key");
        String deviceName = PRPLProperties.getProperty("prpl.device.name");
        String deviceRole = PRPLProperties.getProperty("prpl.device.server.type");
        
        String deviceURI = URIUtils.getDeviceURI(userKey, deviceName);
        
        URL serverSslURL = URLUtils.getServerApiSslURL();
        URL serverURL = URLUtils.getServerApiURL();
        
        boolean isSSL = serverSslURL != null;
        String apiURL = URLUtils.getURLString(isSSL ? serverSslURL : serverURL);
        
        Map<String, String> info = new HashMap<String, String>();
        info.put(PRPL_URI, deviceURI);
        info.put(NAME_URI, deviceName);
        info.put(SERVER_URL_URI, apiURL);
        // The device counts as active only when prpl.blob.dir is set. The flag is stored as the
        // string "true" or "false", not as a Boolean.
        info.put(ACTIVE_URI, PRPLProperties.getProperty("prpl.blob.dir") == null ? "false" : "true");
        info.put(ROLE_URI, deviceRole);
        
        return info;
    }

	@Override
	public boolean beginBatch() {
		return false;
	}

	@Override
	public boolean commitBatch() {
		return false;
	}

	@Override
	public boolean refresh() {
		return true;
	}
}
