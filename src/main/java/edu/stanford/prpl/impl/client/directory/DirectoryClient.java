package edu.stanford.prpl.impl.client.directory;

import edu.stanford.prpl.api.Directory;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.directory.DirectoryCommon;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * A client for accessing the Directory Service.
 */
public class DirectoryClient implements Directory<Map<String, String>>
{
	private static Log log = LogFactory.getLog(DirectoryClient.class);
	
	private XmlRpcClient xmlRpcClient;
	
	private String apiName;
	
	/**
	 * @return The client for the production global Directory Service
	 * @throws MalformedURLException If the Directory Service URL configuration property has an invalid URL 
	 */
	public static DirectoryClient getGlobalDirectoryServiceClient() throws MalformedURLException
	{
		URL globalDirUrl = new URL(PRPLProperties.getProperty("prpl.directory.url"));
		// The global client sends no credentials, and every call goes to a method named
		// "prpl-directory.<operation>".
		return new DirectoryClient(globalDirUrl, DirectoryCommon.GLOBAL_DIR_API_NAME);
	}
	
	/**
	 * @param hostUrl The URL for the Directory Service.
	 * @param apiName The API name for the Directory method set.
	 */
	public DirectoryClient(URL hostUrl, String apiName)
	{
		XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
		xmlRpcClientConfig.setServerURL(hostUrl);
		// Apache XML-RPC extensions allow values beyond the XML-RPC base types, such as null
		// parameters.
		xmlRpcClientConfig.setEnabledForExtensions(true);
		// The request may be sent without a Content-Length header.
		xmlRpcClientConfig.setContentLengthOptional(true);
		// Both timeouts are in milliseconds: 30 seconds to connect and another 30 for the reply.
		xmlRpcClientConfig.setConnectionTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_TIMEOUT);
		xmlRpcClientConfig.setReplyTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT);
		xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(xmlRpcClientConfig);
		this.apiName = apiName;
	}

	/**
	 * @param hostUrl The URL for the Directory Service.
	 * @param apiName The API name for the Directory method set.
	 * @param userKey The username key for identifying the Directory client with the Directory Service.
	 * @param userPassword The password for authenticating the Directory client with the Directory Service.
	 */
	public DirectoryClient(URL hostUrl, String apiName, String userKey, String userPassword)
	{
		XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
		xmlRpcClientConfig.setServerURL(hostUrl);
		xmlRpcClientConfig.setEnabledForExtensions(true);
		xmlRpcClientConfig.setContentLengthOptional(true);
		xmlRpcClientConfig.setConnectionTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_TIMEOUT);
		xmlRpcClientConfig.setReplyTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT);
		// These credentials go with every call as HTTP Basic authentication.
		xmlRpcClientConfig.setBasicUserName(userKey);
		xmlRpcClientConfig.setBasicPassword(userPassword);
		xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(xmlRpcClientConfig);
		this.apiName = apiName;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#getAllEntries()
	 */
	@SuppressWarnings("unchecked")
	public Object[] getAllEntries() {
		Object resp[] = null;
		try {
			// If the call throws XmlRpcException, the stack trace is printed and null is returned,
			// so callers must handle null.
			resp = (Object[]) xmlRpcClient.execute(
					apiName + ".getAllEntries", new Object[] {});
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#getAllKeys()
	 */
	@SuppressWarnings("unchecked")
	public Object[] getAllKeys() {
		Object resp[] = null;
		try {
			resp = (Object[]) xmlRpcClient.execute(
					apiName + ".getAllKeys", new Object[] {});
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#getEntry(java.lang.String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getEntry(String key) {
		Map<String, String> resp = null;
		try {
			resp = (Map<String, String>) xmlRpcClient.execute(apiName
					+ ".getEntry", new Object[] { key });
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#getEntries(java.lang.Object[])
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String>[] getEntries(Object... keys)
	{
		// Null or empty input returns null, not an empty array, and sends no request.
		if(keys == null || keys.length == 0)
		{
			return null;
		}
		Map<String, String>[] entries = (Map<String, String>[])new Map[keys.length];
		try {
			// The keys array is wrapped so the server receives it as one array parameter rather
			// than one parameter per key.
			Object[] resp = (Object[]) xmlRpcClient.execute(apiName + ".getEntries", new Object[] {keys});
			// Replies are matched to keys by position. If the call throws XmlRpcException, null is
			// returned, as for the other failed calls here; a key with no entry gets a null slot.
			for(int i = 0; i < keys.length; i++)
			{
				entries[i] = (Map<String, String>)resp[i];
			}
		} catch (XmlRpcException e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#removeEntry(java.lang.String)
	 */
	public boolean removeEntry(String key) {
		// A failed call returns false.
		Boolean resp = false;
		try {
			resp = (Boolean) xmlRpcClient.execute(apiName + ".removeEntry",
					new Object[] { key });
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Unsupported
	 */
	public boolean sendHearbeat(String key, Object... objects)
	{
		// Always returns false without sending a request.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.stanford.prpl.api.Directory#updateEntry(java.lang.String, java.util.Map)
	 */
	@Override
	public boolean updateEntry(String key, Map<String, String> entry) {
		Boolean resp = false;
		try {
			Object[] params = new Object[] { key, entry };
			resp = (Boolean) xmlRpcClient.execute(apiName + ".updateEntry",
					params);
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Returns all of the aliases that belong to the same PCB 
	 * server for the given prplIds.
	 * 
	 * @param prplIds The prplIds to find aliases for
	 * @return A list of sets of all the aliases grouped in a set by the
	 * PCB servers they belong to.
	 */
	public List<Set<Map<String,String>>> findAliases(String...prplIds) 
	{
		// Plain ids become identity URIs so that every lookup uses identity-URI keys.
		Object[] ids = new Object[prplIds.length];
		for(int i = 0; i < prplIds.length; i++)
		{
			String prplId = prplIds[i];
			
			if(!URIUtils.isIdentityURI(prplId))
			{
				ids[i] = URIUtils.getIdentityURI(prplId);
			}
			else
			{
				ids[i] = prplId;
			}
		}
		// All ids are looked up in a single batch request.
		Map<String,String>[] entries = getEntries(ids);
		// A failed lookup gives null, as getEntries does.
		if(entries == null)
		{
			return null;
		}

		Map<String,Set<Map<String,String>>> map = new HashMap<String,Set<Map<String,String>>>();
		for(Map<String,String> entry : entries)
		{
			// An id with no entry has no PCB and so no aliases.
			if(entry == null)
			{
				continue;
			}
			// Entries are grouped by PCB server URL, and an entry without one is grouped under the
			// null key. The HashSet merges equal entries, so passing the same id twice yields one
			// entry in its group.
			String pcbUrl = entry.get(DirectoryCommon.PCB_SERVER_API_URL);
			if(map.containsKey(pcbUrl))
			{
				map.get(pcbUrl).add(entry);
			}
			else
			{
				Set<Map<String,String>> set = new HashSet<Map<String,String>>();
				set.add(entry);
				map.put(pcbUrl, set);
			}
		}
		// The order of the groups follows HashMap iteration and is not defined.
		return new ArrayList<Set<Map<String,String>>>(map.values());
	}
}
