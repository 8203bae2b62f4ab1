package edu.stanford.prpl.api;

import java.util.Iterator;

/**
 * A group of identities that resources are shared with.
 */
public interface Group extends PRPLObject {

	String getName();

	Identity[] getMembers();

	boolean isMember(Identity identity);

	void addMember(Identity... identity);

	void removeMember(Identity... identity);

	/**
	 * @return the resources shared with this group
	 */
	Iterator<Resource> getResources();

	void share(Resource... resources);

	void unshare(Resource... resources);

	void shareGroupWithMembers();

	Object[] getMetadata(String propertyURI);

	Object getMetadata(String propertyURI, int index);

	void addMetadata(String propertyURI, Object... values);

	void setMetadata(String propertyURI, Object... values);

	void removeMetadata(String propertyURI, Object... values);

	String[] getTags();

	void addTags(String... tags);
}
