/*
 * Declares the view of one identity a PCB knows, whether owner or friend: its key and editable
 * name, the groups it belongs to, the resources shared with it, and its metadata and tags.
 */
package edu.stanford.prpl.api;

/**
 * An identity known to a PCB, owner or friend.
 */
public interface Identity extends PRPLObject {

	String getKey();

	String getName();

	void setName(String name);

	Group[] getGroups();

	void share(Resource... resources);

	void unshare(Resource... resources);

	Object[] getMetadata(String propertyURI);

	Object getMetadata(String propertyURI, int index);

	void addMetadata(String propertyURI, Object... values);

	void setMetadata(String propertyURI, Object... values);

	void removeMetadata(String propertyURI, Object... values);

	String[] getTags();

	void addTags(String... tags);
}
