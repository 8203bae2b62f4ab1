/*
 * Builds the string maps that describe this node in directory listings. The global entry holds the
 * user's identity URI, key, name and OpenID plus the server API and login URLs, taken from PRPL
 * properties and URLUtils. The personal entry describes a given device and its roles. Keys are the
 * constants declared here or URI constants of PRPLObjectImpl and DumbDeviceImpl.
 */
package edu.stanford.prpl.impl.directory;

import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.URLUtils;
import edu.stanford.prpl.impl.DumbDeviceImpl;
import edu.stanford.prpl.impl.PRPLObjectImpl;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLRuntimeException;

import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class DirectoryCommon {
	public static final String GLOBAL_DIR_API_NAME = "prpl-directory";
	public static final String PCM_DIR_API_NAME = "prpl";
	
	
	public static final String IDENTITY_URI = "IDENTITY_URI";
	public static final String IDENTITY_KEY = "IDENTITY_KEY";
	public static final String IDENTITY_KEY_OPENID = "IDENTITY_KEY_OPENID";
	public static final String IDENTITY_NAME = "IDENTITY_NAME";
	public static final String PCB_SERVER_API_URL = "PCB_SERVER_API_URL";
	public static final String PCB_SERVER_LOGIN_URL = "PCB_SERVER_LOGIN_URL";
	public static final String IDENTITY_SERVER_URLs = "IDENTITY_SERVER_URLs";
	
	public static Map<String,String> getGlobalDirectoryEntry() throws UnknownHostException{
		return getGlobalDirectoryEntry(null);
	}
	/**
	 * return what would be needed in a directory entry 
	 */
	
	public static Map<String,String> getGlobalDirectoryEntry(Device device) throws UnknownHostException{
		Map<String,String> entry = new HashMap<String,String>();
		
		String userKey=PRPLProperties.getProperty("prpl.user.key");
		String userName=PRPLProperties.getProperty("prpl.user.name");
		URL serverSslURL = URLUtils.getServerApiSslURL();
		URL serverURL = URLUtils.getServerApiURL();
		URL openidURL = URLUtils.getOpenIdURL();
		boolean isSSL = (serverSslURL!=null);
		
		entry.put(IDENTITY_URI, URIUtils.getIdentityURI(userKey));
		entry.put(IDENTITY_KEY, userKey);
		entry.put(IDENTITY_NAME, userName);
		try {
			// Without an OpenID URL the default is the empty string, which is used only when
			// prpl.user.key.openid is not set.
			String defaultOpenId = openidURL!=null?openidURL.toURI().toASCIIString():"";
			String userOpenId = PRPLProperties.getProperty("prpl.user.key.openid",defaultOpenId);
			// A configured SSL API URL wins; otherwise the plain server URL is used, and with
			// neither the value is the empty string.
			String apiURL = isSSL?
					serverSslURL.toURI().toASCIIString():(
				    	(serverURL!=null?serverURL.toURI().toASCIIString():"")
				    );
			URL loginURL = URLUtils.getPcbWebUiRPURL();

			entry.put(IDENTITY_KEY_OPENID, userOpenId);
			entry.put(PCB_SERVER_API_URL, apiURL);
			// The same API URL is stored under both PCB_SERVER_API_URL and IDENTITY_SERVER_URLs.
			entry.put(IDENTITY_SERVER_URLs, apiURL);
			entry.put(PCB_SERVER_LOGIN_URL,loginURL.toURI().toASCIIString());
		
		} catch (URISyntaxException e) {
			// A malformed URL stops the filling at that point, so the map returned may hold only
			// the identity URI, key and name entries.
			e.printStackTrace();
		}
		return entry;
	}
	
	public static Map<String,String> getPersonalDirectoryEntry(Device device) throws URISyntaxException, PRPLRuntimeException {
		Map<String,String> entry = new HashMap<String,String>();
		
		entry.put(PRPLObjectImpl.PRPL_URI, device.getURI());
		entry.put(PRPLObjectImpl.NAME_URI, device.getName());
		entry.put(DumbDeviceImpl.SERVER_URL_URI, device.getServerURL().toURI().toASCIIString());
		// The active flag depends only on whether a blob directory property is set, not on the
		// device passed in.
		entry.put(DumbDeviceImpl.ACTIVE_URI,PRPLProperties.getProperty("prpl.blob.dir") != null ? "true" :
			"false");
		
		// Each role adds its word plus a trailing space, so a PCB that is also a cache yields "PCB
		// CACHE ", and a device with no role yields "".
		StringBuffer sb = new StringBuffer();
		sb.append(device.isPCB()?"PCB ":"");
    	sb.append(device.isBlobServer()?"BLOB ":"");
    	sb.append(device.isCache()?"CACHE ":"");
    	entry.put(DumbDeviceImpl.ROLE_URI,sb.toString());
    	
    	return entry;
	}

}
