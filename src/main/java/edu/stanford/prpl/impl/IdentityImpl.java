/*
 * Represents one identity by its URI and serves its groups, name, tags and other metadata through
 * the inherited cached-metadata methods. Every write first checks isBatch. In batch mode it only
 * queues a named request and leaves the cache alone. Otherwise it calls the identity manager and,
 * once that call returns, applies the same change to the cache, so an exception from the manager
 * leaves the cache unchanged. No read in this class calls identityManager directly.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.URIUtils;

/**
 * Implements the api object {@linkplain Identity}.
 * A cached implementation that is intended to be used
 * as cache items in the cache client.
 *
 */
public class IdentityImpl extends CachedPRPLObjectImpl implements Identity {
	
	//////////////////////////////////////////////////////////////////////////
	//
	// CONSTANTS
	//
	//////////////////////////////////////////////////////////////////////////
	public static final String PRPL_IDENTITY_URI = "http://prpl.stanford.edu/#Identity";
	/**
	 * These property URIs spell out the same prefix as PRPLConstants.PRPL_PREFIX as literal text,
	 * so changing that constant does not change them.
	 */
	public static final String IS_MEMBER_OF_URI = "http://prpl.stanford.edu/#isMemberOf";
	public static final String SHARES_URI = "http://prpl.stanford.edu/#shares";
	public static final String KEY_URI = "http://prpl.stanford.edu/#key";
	public static final String IS_OWN_URI = "http://prpl.stanford.edu/#isOwn";
	public static final String IS_OWN_DEFAULT_KEY_URI = "http://prpl.stanford.edu/#isOwnDefault";
	
	//////////////////////////////////////////////////////////////////////////
	//
	// API Impl
	//
	//////////////////////////////////////////////////////////////////////////
	PRPLObjectManager.IdentityManager identityManager;

	//////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////////////////////////
	public IdentityImpl(String identityUri, PRPLObjectManager objManager) {
		// With a null manager, identityManager stays null, yet non-batch setName, share, unshare
		// and the metadata writers all call it, so such an instance needs batch mode for writes.
		super(identityUri, objManager);
		if(objManager!=null)
			this.identityManager = objManager.getIdentityManager();
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public Group[] getGroups() {
		// Reads the values cached under IS_MEMBER_OF_URI, requesting them as Group objects.
		return (Group[])
			getCachedMetadata(IS_MEMBER_OF_URI, Group.class);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public String getKey() {
		// Derived from the URI alone through URIUtils, with no cached metadata involved.
		return URIUtils.getIdentityKey(objectURI);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public String getName() {
		// Takes the value at index 0 of the name property, so only the first name counts when
		// several are stored.
		return (String)getCachedMetadata(NAME_URI, 0);
	}

	/**
	 * {@inheritDoc }
	 */
	public String getURI() {
		return objectURI;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void setName(String name) {
		if (isBatch) {
			// In batch mode the cache is not touched here, so getName keeps returning the old name
			// after this call.
			batchRequest.addRequest("prpl.setIdentityName", objectURI, name);
		} else {
			identityManager.setIdentityName(objectURI, name);
			super.setCachedMetadata(NAME_URI, name);
		}
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void share(Resource... resources) {
		// Converted before the branch because both the batch request and the manager call take
		// URIs rather than Resource objects.
		String[] URIs = URIUtils.getPRPLObjectURIs(resources);
		if (isBatch) {
			batchRequest.addRequest("prpl.shareResourcesWith", objectURI, URIs);
		} else {
			identityManager.shareResourcesWith(objectURI, URIs);
			// The cache stores the Resource objects themselves, while the manager received only
			// their URIs.
			super.addCacheMetadata(SHARES_URI, resources);
		}
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void unshare(Resource... resources) {
		String[] URIs = URIUtils.getPRPLObjectURIs(resources);

		if (isBatch) {
			batchRequest.addRequest("prpl.unshareResourcesWith", objectURI, URIs);
		} else {
			identityManager.unshareResourcesWith(objectURI, URIs);
			super.removeCacheMetadata(SHARES_URI, resources);
		}
	}
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	public void addMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.addIdentityMetadata", propertyURI, values);
		} else {
			identityManager.addIdentityMetadata(objectURI, propertyURI, values);
			super.addCacheMetadata(propertyURI, values);
		}
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void removeMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.removeIdentityMetadata", propertyURI, values);
		} else {
			identityManager.removeIdentityMetadata(objectURI, propertyURI, values);
			super.removeCacheMetadata(propertyURI, values);
		}
	}
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	public void setMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.setIdentityMetadata", propertyURI, values);
		} else {
			identityManager.setIdentityMetadata(objectURI, propertyURI, values);
			// Mirrors the set on the manager with a set on the cache, rather than adding to the
			// cached values as addMetadata does.
			super.setCachedMetadata(propertyURI, values);
		}
	}
	
	@Override
	public Object[] getMetadata(String propertyURI) {
		// Answers from the cache only, with no manager call here.
		return super.getCachedMetadata(propertyURI);
	}
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	public Object getMetadata(String propertyURI, int index) {
		return super.getCachedMetadata(propertyURI, index);
	}
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	public void addTags(String... tags) {
		// Going through addMetadata makes tags follow the same batch and cache rules, and the cast
		// hands the tag array over as the values array itself rather than as one element.
		addMetadata(TAG_URI, (Object[]) tags);
	}
	
	@Override
	public String[] getTags() {
		// Passing a zero-length array lets toArray size the result, so an empty collection yields
		// an empty array.
		return getCachedMetadataInSet(TAG_URI).toArray(new String[0]);
	}
}
