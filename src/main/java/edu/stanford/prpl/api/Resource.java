/*
 * Declares the view of one PCB resource: its name and owner, its dates as Calendar, its types,
 * tags and metadata, its sharing with groups and identities, its public or private state, and a
 * transaction scoped to this resource.
 */
package edu.stanford.prpl.api;

import edu.stanford.prpl.common.Pair;

import java.util.Calendar;

/**
 * A resource of a PCB: its name, types, tags, metadata and sharing.
 */
public interface Resource extends PRPLObject {

	String getName();

	void setName(String name);

	Identity getOwner();

	boolean isOwn();

	Calendar getCreatedDate();

	void setCreatedDate(Calendar date);

	Calendar getLastModifiedDate();

	void setLastModifiedDate(Calendar date);

	String[] getTypes();

	void addType(String typeURI);

	void removeType(String typeURI);

	String[] getTags();

	void addTags(String... tags);

	String[] getMetadataProperties();

	Object[] getMetadata(String propertyURI);

	Object getMetadata(String propertyURI, int index);

	void addMetadata(String propertyURI, Object... values);

	/**
	 * In the Pair forms, each Pair carries a property URI and a value, so several properties
	 * change in one call.
	 */
	void addMetadata(Pair<String, Object>... pairs);

	void setMetadata(String propertyURI, Object... values);

	void setMetadata(Pair<String, Object>... pairs);

	void removeMetadata(String propertyURI, Object... values);

	void removeMetadata(Pair<String, Object>... pairs);

	/**
	 * @return this resource as a blob resource, or null when it is none
	 */
	BlobResource asBlobResource();

	boolean canAccess(Group group);

	/**
	 * Example.main calls this after sharing the resource with a group that holds the identity.
	 */
	boolean canAccess(Identity identity);

	Group[] getSharingGroups();

	Identity[] getSharingIdentities();

	void shareWith(Group... group);

	void shareWith(Identity... identity);

	void unshareWith(Group... group);

	void unshareWith(Identity... identity);

	void shareWithFriends();

	void makePublic();

	void makePrivate();

	boolean beginTransaction();

	boolean commitTransaction();

	boolean rollbackTransaction();
}
