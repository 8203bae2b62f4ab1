/*
 * Declares what an application does with a user's PCB: session setup and closing, looking up the
 * owner and the user, and creating, finding and removing resources, blob resources, groups,
 * identities and devices, plus running queries and exchanging the index with other identities. Its
 * methods take and return the object views of the api package rather than URI strings.
 * Example.main shows the order it relies on: get a client, use it, then call close in a finally
 * block so the PCB session ends even when a call throws.
 */
package edu.stanford.prpl.api;

import edu.stanford.prpl.api.socialite.SocialiteQueryResult;

import java.net.URL;
import java.util.List;

/**
 * What an application does with a user's PCB once signed in.
 */
public interface PRPLAppClient {

	void initPreLogin();

	void initPostLogin();

	URL getLoginURL();

	void setIsWebApp(boolean isWebApp);

	/**
	 * Ends the session at the PCB.
	 */
	void close();

	URL getServerURL();

	String getBuildInfo();

	String getOwnerID();

	String getUserID();

	Identity getOwnerIdentity();

	Identity getUserIdentity();

	/**
	 * Sends every request queued in the BatchRequest together; each queued entry is a map of
	 * methodName and params.
	 */
	List<?> executeBatch(BatchRequest batch);

	Resource createResource();

	Resource getResource(String resourceURI);

	boolean removeResource(Resource resource);

	BlobResource createBlobResource();

	BlobResource createBlobResource(Device blobDevice);

	BlobResource createBlobResource(Device blobDevice, String sourceURI);

	BlobResource getBlobResource(String resourceURI);

	List<BlobResource> getAllBlobResourcesByContentHash(String contentHash);

	List<Resource> getAllResourcesFrom(Identity identity);

	List<Resource> getAllResourcesByPropertyValue(String propertyURI, Object value);

	List<Resource> getAllResourcesSharedWithGroup(Group group);

	List<Resource> getAllResourcesSharedWithIdentity(Identity identity);

	Group createGroup(String groupName);

	boolean removeGroup(Group group);

	Group[] getAllGroups();

	Group getGroupByName(String groupName);

	Group getGroupByURI(String groupURI);

	Group getPublicGroup();

	Group getFriendsGroup();

	Identity[] getAllIdentities();

	Identity getIdentityByKey(String key);

	/**
	 * Example.main passes create as true for an identity that it then adds to a group.
	 */
	Identity getIdentityByURI(String identityURI, boolean create);

	boolean removeIdentity(Identity identity);

	Device[] getAllDevices();

	Device[] getAllBlobServerDevices();

	Device getDevice(String deviceName);

	Device getCurrentDevice();

	QueryResultIterator runQuery(String query);

	QueryResultIterator runQuery(String query, QueryResultIterator.Solution initialBinding);

	QueryResultIterator runQuery(SPARQLQuery query);

	QueryResultIterator runQueryOn(String query, Identity identity);

	QueryResultIterator runDatalogQuery(String query);

	void killStandingQuery(String query);

	SocialiteQueryResult runSocialiteQuery(String query);

	boolean pushIndexTo(Identity identity);

	boolean pullIndexFrom(Identity identity);

	boolean syncIndexWith(Identity identity);

	boolean clearIndexOf(Identity identity);

	long getIndexLastModifiedDate();
}
