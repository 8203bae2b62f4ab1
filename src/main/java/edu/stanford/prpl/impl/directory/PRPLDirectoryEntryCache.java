package edu.stanford.prpl.impl.directory;

import edu.stanford.prpl.common.SimpleLRUCache;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLRuntimeException;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for Directory entries.
 */
public class PRPLDirectoryEntryCache
{
	static Log log = LogFactory.getLog(PRPLDirectoryEntryCache.class);
	
	static PRPLDirectoryEntryCache dirCache;
	
	SimpleLRUCache<String, Map<String, String>> cache;

	DirectoryClient dirClient;

	/**
	 * @return An instance of the cache
	 */
	public static PRPLDirectoryEntryCache getInstance()
	{
		if (dirCache == null)
		{
			// This shared instance is created on the first call and holds up to 150 entries.
			dirCache = new PRPLDirectoryEntryCache(150);
		}
		return dirCache;
	}

	protected PRPLDirectoryEntryCache(int cacheSize)
	{
		try
		{
			cache = new SimpleLRUCache<String, Map<String, String>>(cacheSize);
			dirClient = DirectoryClient.getGlobalDirectoryServiceClient();
		} catch (MalformedURLException me)
		{
			// A malformed prpl.directory.url property surfaces here as an unchecked
			// PRPLRuntimeException, thrown from getInstance.
			throw new PRPLRuntimeException(me);
		}
	}

	/**
	 * @param prplId The prplId to lookup
	 * @return The PCB server the prplId is registered with
	 */
	public URL getPcbURL(String prplId)
	{
		// The directory is queried only on a miss, meaning no cached entry or no value under this
		// key, and only once.
		String url = getCachedEntryValue(DirectoryCommon.PCB_SERVER_API_URL, prplId);
		if(url == null)
		{
			// The fetched entry replaces any cached one, even when the fetched entry is null.
			getDirectoryEntryAndCache(prplId);
			url = getCachedEntryValue(DirectoryCommon.PCB_SERVER_API_URL, prplId);
		}
		try
		{
			// A value still null after the fetch makes new URL throw MalformedURLException, so
			// this path logs the error and returns null.
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			log.error(e.getMessage() + " prplId: "+prplId + " url: " + url,e);
			return null;
		}
	}

	/**
	 * @param prplId The prplId to lookup
	 * @param refresh If true will refresh the cache before checking for the prplId
	 * @return The PCB server the prplId is registered with
	 */
	public URL getPcbURL(String prplId, boolean refresh)
	{
		// With refresh the directory is always queried. Without it only the cache is read, so a
		// miss yields null.
		if(refresh)
		{
			getDirectoryEntryAndCache(prplId);
		}
		String url =  getCachedEntryValue(DirectoryCommon.PCB_SERVER_API_URL, prplId);
		try
		{
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			log.error(e.getMessage(),e);
			return null;
		}
	}

	/**
	 * @param prplId The prplId to lookup
	 * @return The login page the prplID's PCB server uses for user authentication
	 */
	public URL getLoginURL(String prplId)
	{
		String url = getCachedEntryValue(DirectoryCommon.PCB_SERVER_LOGIN_URL, prplId);
		if(url == null)
		{
			getDirectoryEntryAndCache(prplId);
			url = getCachedEntryValue(DirectoryCommon.PCB_SERVER_LOGIN_URL, prplId);
		}
		try
		{
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			log.error(e.getMessage(),e);
			return null;
		}
	}

	/**
	 * @param prplId The prplId to lookup
	 * @param refresh If true will refresh the cache before checking for the prplId
	 * @return The login page the prplID's PCB server uses for user authentication
	 */
	public URL getLoginURL(String prplId, boolean refresh)
	{
		if(refresh)
		{
			getDirectoryEntryAndCache(prplId);
		}
		String url = getCachedEntryValue(DirectoryCommon.PCB_SERVER_LOGIN_URL, prplId);
		try
		{
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			log.error(e.getMessage(),e);
			return null;
		}
	}

	/**
	 * Returns the cached Directory Entry value for a 
	 * given prplId and Directory Entry key.
	 * 
	 * @param dirEntryMapKey The Directory Entry key
	 * @param prplId The prplId to look for
	 * @return The Directory Entry's value
	 */
	public String getEntryValue(String dirEntryMapKey, String prplId)
	{
		// This method always converts through getIdentityURI, even for an identity URI, and it
		// reads only the cache.
		String identityURI = URIUtils.getIdentityURI(prplId);
		Map<String, String> entry = cache.get(identityURI);
		if (entry != null)
		{
			return entry.get(dirEntryMapKey);
		}
		return null;
	}

	/**
	 * Returns the Directory Entry values for a given set of
	 * prplIds and Directory Entry key.
	 * 
	 * @param dirEntryMapKey The Directory Entry key
	 * @param prplIds The set of prplId to look for
	 * @param refresh If true will refresh the cache before checking for the prplIds
	 * @return The Directory Entry's values in order of the input prplIds
	 */
	public String[] getEntryValues(String dirEntryMapKey, String[] prplIds, boolean refresh)
	{
		// Values are returned in input order, with null wherever no cached entry or value exists.
		String[] values = new String[prplIds.length];
		if(refresh)
		{
			// One batch request refreshes all the ids.
			getDirectoryEntryAndCache(prplIds);
		}
		for(int i = 0; i < prplIds.length; i++)
		{
			values[i] = getCachedEntryValue(dirEntryMapKey, prplIds[i]);
		}
		return values;
	}

	/**
	 * Gets a Directory Entry value from the cache 
	 * for a given prplId and Directory Entry map key.
	 * 
	 * @param dirEntryMapKey The Directory Entry map key
	 * @param prplId The PRPL ID to look for
	 * @return The cached Directory Entry value for this PRPL ID and Map key
	 */
	protected String getCachedEntryValue(String dirEntryMapKey, String prplId)
	{
		// Cache keys are identity URIs, so a plain prplId is converted before lookup.
		String identityURI = URIUtils.isIdentityURI(prplId) ? prplId : URIUtils.getIdentityURI(prplId);
		Map<String, String> entry = cache.get(identityURI);
		if (entry != null)
		{
			return entry.get(dirEntryMapKey);
		}
		return null;
	}

	/**
	 * Load Directory Entries from the global Directory Service into the cache for a set of prplIds.
	 * 
	 * @param prplIds The prplIds to look for
	 * @return The Directory Entries for each prplId
	 */
	protected Map<String, String>[] getDirectoryEntryAndCache(String... prplIds) 
	{
		String[] identityURIs = new String[prplIds.length];
		for(int i = 0; i < prplIds.length; i++)
		{
			identityURIs[i] = URIUtils.isIdentityURI(prplIds[i]) ? prplIds[i] : URIUtils.getIdentityURI(prplIds[i]);
		}
		try
		{
			// Entries come back in request order, so entries[i] is cached under identityURIs[i].
			// Any failure, including a null result, is logged and null returned. Entries cached
			// before the failure stay in the cache.
			Map<String, String>[] entries = dirClient.getEntries((Object[]) identityURIs);
			for(int i = 0; i < prplIds.length; i++)
			{
				cache.put(identityURIs[i], entries[i]);
			}
			return entries;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Load the Directory Entry from the global Directory Service into the cache for a prplId.
	 * 
	 * @param prplId The identityURI to look for
	 * @return The Directory Entry
	 */
	protected Map<String, String> getDirectoryEntryAndCache(String prplId)
	{
		String identityURI = URIUtils.isIdentityURI(prplId) ? prplId : URIUtils.getIdentityURI(prplId);
		try
		{
			Map<String, String> entry = dirClient.getEntry(identityURI);
			// A null reply is cached as well, replacing any earlier entry.
			cache.put(identityURI, entry);
			return entry;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}

}
