/*
 * Presents an identity URI as an Identity backed by the IdentityManager, with resource sharing
 * routed to the ResourceManager one resource at a time. The key and name are cached in fields
 * after first use. The key is parsed from the URI itself with no manager call. The name comes from
 * the manager and is replaced only when setName succeeds. Metadata and tag calls pass straight to
 * the manager, and batch calls report false.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.URIUtils;

import java.util.Arrays;

public class DumbIdentityImpl extends PRPLObjectImpl implements Identity {
	
	public static final String IS_MEMBER_OF_URI = "http://prpl.stanford.edu/#isMemberOf";
	public static final String SHARES_URI = "http://prpl.stanford.edu/#shares";
	public static final String KEY_URI = "http://prpl.stanford.edu/#key";
	
	PRPLObjectManager.IdentityManager identityManager;
	/**
	 * Derived from objectURI alone by URIUtils, so it is fixed for this object. Null means not yet
	 * computed.
	 */
	String identityKey;
	String identityName;
	
	public DumbIdentityImpl(String identityUri, PRPLObjectManager objManager) {
		super(identityUri, objManager);
		identityManager = objManager.getIdentityManager();
	}

	@Override
	public Group[] getGroups() {
		return identityManager.getAllGroupsForIdentity(objectURI);
	}

	@Override
	public String getKey() {
		if (identityKey == null)
			identityKey = URIUtils.getIdentityKey(objectURI);
		
		return identityKey;
	}

	@Override
	public String getName() {
		if (identityName == null)
			identityName = identityManager.getIdentityName(objectURI);
		
		return identityName;
	}

	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public void setName(String name) {
		// The cached name changes only when the manager reports success, so a failed rename leaves
		// the old name readable.
		if (identityManager.setIdentityName(objectURI, name))
			identityName = name;
	}

	@Override
	public void share(Resource... resources) {
		// Makes one manager call per resource, each sharing it with this identity's URI alone. An
		// empty argument makes no calls.
		for (Resource resource : resources)
			prplObjectManager.getResourceManager()
				.shareResourceWithIdentities(resource.getURI(), objectURI);
	}

	@Override
	public void unshare(Resource... resources) {
		for (Resource resource : resources)
			prplObjectManager.getResourceManager()
				.unshareResourceWithIdentities(resource.getURI(), objectURI);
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

	
	@Override
	public void addMetadata(String propertyURI, Object... values) {
		identityManager.addIdentityMetadata(objectURI, propertyURI, values);
	}

	@Override
	public Object[] getMetadata(String propertyURI) {
		return identityManager.getIdentityMetadata(objectURI, propertyURI);
	}

	@Override
	public Object getMetadata(String propertyURI, int index) {
		return identityManager.getIdentityMetadata(objectURI, propertyURI, index);
	}

	@Override
	public void removeMetadata(String propertyURI, Object... values) {
		identityManager.removeIdentityMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void setMetadata(String propertyURI, Object... values) {
		identityManager.setIdentityMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void addTags(String... tags) {
		// The cast hands the String[] over as the varargs array itself, rather than as a single
		// Object value.
		addMetadata(TAG_URI, (Object[])tags);
	}

	@Override
	public String[] getTags() {
		// The manager gives an Object[] of the tag strings; they are copied into a String[].
		return Arrays.asList(getMetadata(TAG_URI)).toArray(new String[]{});
	}
}
