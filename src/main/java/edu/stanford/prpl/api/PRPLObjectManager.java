/*
 * Declares the layer of managers beneath the object views: resources, blobs, groups, identities,
 * devices and queries each get a nested manager, and the owner identities and batch execution sit
 * at the top level. Unlike the views, most manager methods name objects by URI strings, and most
 * calls that change something report a boolean. Through varargs, one call can act on several URIs
 * at once.
 */
package edu.stanford.prpl.api;

import edu.stanford.prpl.api.socialite.SocialiteQueryResult;
import edu.stanford.prpl.common.Pair;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Hands out the managers through which the objects of a PCB are read and changed.
 */
public interface PRPLObjectManager {

	ResourceManager getResourceManager();

	BlobManager getBlobManager();

	GroupManager getGroupManager();

	IdentityManager getIdentityManager();

	DeviceManager getDeviceManager();

	QueryManager getQueryManager();

	/**
	 * IdentityManager also declares getOwnerDefaultIdentity, alongside the one below.
	 */
	Identity getOwnerIdentity();

	Identity getOwnerDefaultIdentity();

	/**
	 * Runs the requests of the batch in one call.
	 * @return the result of each request, in order
	 */
	List<?> executeBatch(BatchRequest batch);

	/**
	 * Extends TransactionManager, so starting, committing and aborting a transaction are also
	 * available here, each keyed by a resource URI.
	 */
	public interface ResourceManager extends TransactionManager {

		Resource createResource();

		/**
		 * Unlike createResource, the caller chooses the URI of the new resource.
		 */
		Resource createResourceByURI(String resourceURI);

		BlobResource createBlobResource();

		BlobResource createBlobResource(String deviceURI);

		/**
		 * deviceURI has the form that DeviceManager.getDevice takes; sourceURI is passed on as
		 * given.
		 */
		BlobResource createBlobResource(String deviceURI, String sourceURI);

		BlobResource createBlobResourceByURI(String resourceURI);

		BlobResource createBlobResourceByURI(String resourceURI, String deviceURI);

		BlobResource createBlobResourceByURI(String resourceURI, String deviceURI, String sourceURI);

		/**
		 * Takes several URIs but returns one boolean for the whole call.
		 */
		boolean destroyResource(String... resourceURIs);

		Resource getResource(String resourceURI);

		BlobResource getBlobResource(String resourceURI);

		boolean isBlobResource(String resourceURI);

		boolean isOwn(String resourceURI);

		String getResourceName(String resourceURI);

		boolean setResourceName(String resourceURI, String name);

		Identity getResourceOwner(String resourceURI);

		/**
		 * Dates here are long values, while the Resource view works with Calendar.
		 */
		long getResourceCreatedDate(String resourceURI);

		boolean setResourceCreatedDate(String resourceURI, long date);

		long getResourceLastModifiedDate(String resourceURI);

		boolean setResourceLastModifiedDate(String resourceURI, long date);

		String[] getResourceTypes(String resourceURI);

		boolean addResourceType(String resourceURI, String typeURI);

		boolean removeResourceType(String resourceURI, String typeURI);

		String[] getResourceTags(String resourceURI);

		boolean addResourceTags(String resourceURI, String... values);

		boolean removeResourceTags(String resourceURI, String... values);

		String[] getResourceMetadataProperties(String resourceURI);

		Object[] getResourceMetadata(String resourceURI, String propertyURI);

		/**
		 * This index overload returns a single value, where the overload above returns the whole
		 * array of values.
		 */
		Object getResourceMetadata(String resourceURI, String propertyURI, int index);

		boolean addResourceMetadata(String resourceURI, String propertyURI, Object... values);

		/**
		 * Each Pair holds a property URI and a value, so several properties change in one call.
		 */
		boolean addResourceMetadata(String resourceURI, Pair<String, Object>... pairs);

		boolean setResourceMetadata(String resourceURI, String propertyURI, Object... values);

		boolean setResourceMetadata(String resourceURI, Pair<String, Object>... pairs);

		boolean removeResourceMetadata(String resourceURI, String propertyURI, Object... values);

		boolean removeResourceMetadata(String resourceURI, Pair<String, Object>... pairs);

		List<Resource> getAllResourcesFrom(String identityURI);

		List<Resource> getAllResourcesByPropertyValue(String propertyURI, Object value);

		List<BlobResource> getAllBlobResourcesByContentHash(String value);

		List<Resource> getAllResourcesSharedWithGroup(String groupURI);

		List<Resource> getAllResourcesSharedWithIdentity(String identityURI);

		Group[] getAllGroupsSharing(String resourceURI);

		Identity[] getAllIdentitiesSharing(String resourceURI);

		/**
		 * GroupManager and IdentityManager declare the same operation, keyed from the group side
		 * or the identity side.
		 */
		boolean shareResourceWithGroups(String resourceURI, String... groupURIs);

		boolean shareResourceWithIdentities(String resourceURI, String... identityURIs);

		boolean unshareResourceWithGroups(String resourceURI, String... groupURIs);

		boolean unshareResourceWithIdentities(String resourceURI, String... identityURIs);

		boolean makeResourcePublic(String resourceURI);

		boolean makeResourcePrivate(String resourceURI);

		/**
		 * Takes several resource URIs and returns a boolean array rather than a single flag.
		 */
		boolean[] checkAccessPrivate(String... resourceURIs);

		boolean checkAccessGroupURI(String resourceURI, String groupURI);

		boolean checkAccessIdentityURI(String resourceURI, String identityURI);
	}

	/**
	 * Each read and write comes in two forms: one keyed only by the resource URI, and one that
	 * also names the blob server URL and carries a Ticket, such as one from getResourceBlobTicket.
	 */
	public interface BlobManager {

		InputStream getResourceBlob(String resourceURI);

		/**
		 * Offsets and lengths are int here while getResourceBlobSize returns long, so positions
		 * past Integer.MAX_VALUE cannot be reached through these overloads.
		 */
		byte[] getResourceBlob(String resourceURI, int startPosition, int len);

		InputStream getResourceBlob(URL blobServerURL, String resourceURI, Ticket blobTicket);

		byte[] getResourceBlob(URL blobServerURL, String resourceURI, int startPosition, int len, Ticket blobTicket);

		boolean setResourceBlob(String resourceURI, InputStream inputStream);

		boolean setResourceBlob(String resourceURI, int startPosition, byte[] b);

		boolean setResourceBlob(URL blobServerURL, String resourceURI, InputStream inputStream, Ticket blobTicket);

		boolean setResourceBlob(URL blobServerURL, String resourceURI, int startPosition, byte[] b, Ticket blobTicket);

		boolean removeResourceBlob(String resourceURI);

		/**
		 * right is "R" to read or "W" to write, as BlobResource.getTicket documents.
		 */
		Ticket getResourceBlobTicket(String resourceURI, String right);

		long getResourceBlobSize(String resourceURI);

		boolean setResourceBlobSize(String resourceURI, long size);

		String getResourceBlobMimeType(String resourceURI);

		boolean setResourceBlobMimeType(String resourceURI, String mimeType);

		String getResourceBlobContentHash(String resourceURI);

		boolean setResourceBlobContentHash(String resourceURI, String contentHash);

		long getResourceBlobCreatedDate(String resourceURI);

		boolean setResourceBlobCreatedDate(String resourceURI, long date);

		long getResourceBlobLastModifiedDate(String resourceURI);

		boolean setResourceBlobLastModifiedDate(String resourceURI, long date);
	}

	/**
	 * Lookups return Group views; the membership, sharing and metadata calls take the group URI as
	 * their first argument.
	 */
	public interface GroupManager {

		Group createGroup(String groupName);

		boolean removeGroup(String... groupURIs);

		Group[] getAllGroups();

		Group getGroupByName(String groupName);

		Group getGroupByURI(String groupURI);

		String getGroupName(String groupURI);

		Group getPublicGroup();

		Group getFriendsGroup();

		boolean isSharedGroup(String groupURI);

		Identity[] getAllGroupMembers(String groupURI);

		boolean isIdentityGroupMember(String groupURI, String identityURI);

		boolean addIdentityToGroup(String groupURI, String... identityURIs);

		boolean removeIdentityFromGroup(String groupURI, String... identityURIs);

		boolean shareResourcesWith(String groupURI, String... resourceURIs);

		boolean unshareResourcesWith(String groupURI, String... resourceURIs);

		Object[] getGroupMetadata(String groupURI, String propertyURI);

		Object getGroupMetadata(String groupURI, String propertyURI, int index);

		/**
		 * Unlike ResourceManager, group metadata values come as an Object[] rather than varargs,
		 * so callers must build the array.
		 */
		boolean addGroupMetadata(String groupURI, String propertyURI, Object[] values);

		boolean setGroupMetadata(String groupURI, String propertyURI, Object[] values);

		boolean removeGroupMetadata(String groupURI, String propertyURI, Object[] values);
	}

	/**
	 * Identity metadata calls, like the group ones, take Object[] rather than varargs.
	 */
	public interface IdentityManager {

		Identity[] getAllIdentities();

		Identity getIdentityByKey(String key);

		Identity getIdentityByURI(String identityURI, boolean create);

		Identity getOwnerDefaultIdentity();

		boolean removeIdentity(String... identityURIs);

		String getIdentityKey(String identityURI);

		String getIdentityName(String identityURI);

		boolean setIdentityName(String identityURI, String name);

		Group[] getAllGroupsForIdentity(String identityURI);

		boolean shareResourcesWith(String identityURI, String... resourceURIs);

		boolean unshareResourcesWith(String identityURI, String... resourceURIs);

		Object[] getIdentityMetadata(String identityURI, String propertyURI);

		Object getIdentityMetadata(String identityURI, String propertyURI, int index);

		boolean addIdentityMetadata(String identityURI, String propertyURI, Object[] values);

		boolean setIdentityMetadata(String identityURI, String propertyURI, Object[] values);

		boolean removeIdentityMetadata(String identityURI, String propertyURI, Object[] values);
	}

	public interface DeviceManager {

		Device[] getAllDevices();

		Device[] getAllBlobServerDevices();

		Device getDevice(String deviceURI);

		Device getCurrentDevice();

		String getDeviceName(String deviceURI);

		/**
		 * Returns the device's roles as plain strings, rather than the typed checks that Device
		 * offers.
		 */
		String[] getDeviceRoles(String deviceURI);

		URL getDeviceServerURL(String deviceURI);
	}

	public interface QueryManager {

		QueryResultIterator runQuery(String query);

		QueryResultIterator runQuery(String query, QueryResultIterator.Solution initialBinding);

		/**
		 * @return the result as RDF text in the given format
		 */
		String runQuery(String query, String outputRDFFormat);

		QueryResultIterator runQuery(SPARQLQuery query);

		/**
		 * Names the identity by URI, while the client's runQueryOn takes an Identity.
		 */
		QueryResultIterator runQueryOn(String query, String identityURI);

		/**
		 * The iterator of a standing Datalog query may block in hasNext until the PCB sends more,
		 * as QueryResultIterator documents.
		 */
		QueryResultIterator runDatalogQuery(String query);

		/**
		 * Takes the query text; ConnectionManager.sendKillRequest ends the standing query that has
		 * that query's ID.
		 */
		void killStandingQuery(String query);

		SocialiteQueryResult runSocialiteQuery(String query);
	}
}
