/*
 * Represents one resource identified by objectURI and sends each change either into a pending
 * batch or straight to the object manager's ResourceManager. In batch mode, mutators only queue a
 * named request such as "prpl.addResourceMetadata" and leave local metadata untouched; otherwise
 * they call the manager first and then update the cached metadata inherited from
 * CachedPRPLObjectImpl. Name, dates, tags, types, owner and property getters read that cached
 * metadata, while access checks, sharing lists, visibility and transactions always go to the
 * manager.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.URIUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class ResourceImpl extends CachedPRPLObjectImpl implements Resource {
	public static final String PRPL_RESOURCE_URI = "http://prpl.stanford.edu/#Resource";
	public static final String PRPL_BLOB_RESOURCE_URI = "http://prpl.stanford.edu/#BlobResource";
	public static final String CREATED_DATE_URI     = "http://prpl.stanford.edu/#createdDate";
	public static final String MODIFIED_DATE_URI    = "http://prpl.stanford.edu/#modifiedDate";
	public static final String OWNER_URI = "http://prpl.stanford.edu/#owner";
	
	/**
	 * Stays null when the constructor gets a null manager; every non-batch mutator and remote
	 * query goes through it.
	 */
	PRPLObjectManager.ResourceManager resourceManager;
	
	Map<String, Set<Object>> metadataSnapshot;
	boolean isTransaction = false;
	
	public ResourceImpl(String objectURI,
			PRPLObjectManager objManager) {
		super(objectURI, objManager);
		if(objManager != null){
			this.resourceManager = objManager.getResourceManager();
		}		
	}

	@Override
	public void addMetadata(Pair<String, Object>... pairs) {
		if (isBatch) {
			addToBatch("prpl.addResourceMetadata", pairs);
		}else {
			// The manager is called before the cache is touched, so an exception from it leaves
			// local metadata unchanged.
			resourceManager.addResourceMetadata(objectURI, pairs);
			for (Pair<String, Object> pair : pairs) {
				addCacheMetadata(pair.getFirst(), pair.getSecond());
			}
		}
	}

	@Override
	public void addMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.addResourceMetadata", propertyURI, values);
		}else {
			resourceManager.addResourceMetadata(objectURI, propertyURI, values);
			addCacheMetadata(propertyURI, values);
		}
	}

	@Override
	public void addTags(String... tags) {
		if (isBatch) {
			// Batch mode queues tags as generic metadata under TAG_URI, whereas the direct path
			// uses the dedicated addResourceTags call.
			addToBatch("prpl.addResourceMetadata", TAG_URI, tags);
		}else {
			resourceManager.addResourceTags(objectURI, tags);
			addCacheMetadata(TAG_URI, (Object[]) tags);
		}
	}

	@Override
	public void addType(String typeURI) {
		if (isBatch) {
			addToBatch("prpl.addResourceMetadata", TYPE_URI, typeURI);
		}else {
			resourceManager.addResourceType(objectURI, typeURI);
			addCacheMetadata(TYPE_URI, typeURI);
		}
	}

	@Override
	public BlobResource asBlobResource() {
		// Matches the exact PRPL_BLOB_RESOURCE_URI string among cached types; a match returns a
		// new BlobResourceImpl over the same URI and manager, and any other list, including an
		// empty one, gives null.
		String []types = getTypes();
		if(CollectionUtils.hasElement(types)){
			for(String type: types){
				if(type.equals(PRPL_BLOB_RESOURCE_URI)){
					return new BlobResourceImpl(objectURI, prplObjectManager);
				}
			}
		}
		return null;
	}

	@Override
	public boolean canAccess(Group group) {
		// Asked of the manager on every call rather than answered from cached metadata.
		return resourceManager.checkAccessGroupURI(objectURI, group.getURI());
	}

	@Override
	public boolean canAccess(Identity identity) {
		return resourceManager.checkAccessIdentityURI(objectURI, identity.getURI());
	}

	@Override
	public Calendar getCreatedDate() {
		// The cast relies on the first value being a Calendar, which is what setCreatedDate
		// caches.
		return (Calendar) getMetadata(CREATED_DATE_URI, 0);
	}

	@Override
	public Calendar getLastModifiedDate() {
		return (Calendar) getMetadata(MODIFIED_DATE_URI, 0);
	}

	@Override
	public Object[] getMetadata(String propertyURI) {
		return getCachedMetadata(propertyURI);
	}

	@Override
	public Object getMetadata(String propertyURI, int index) {
		return getCachedMetadata(propertyURI, index);
	}

	@Override
	public String[] getMetadataProperties() {
		return getCachedMetadataProperties().toArray(new String[0]);
	}

	@Override
	public String getName() {
		return (String) getCachedMetadata(NAME_URI, 0);
	}

	@Override
	public Identity getOwner() {
		return (Identity)  getCachedMetadata(OWNER_URI, 0);
	}

	@Override
	public Group[] getSharingGroups() {
		return resourceManager.getAllGroupsSharing(objectURI);
	}

	@Override
	public Identity[] getSharingIdentities() {
		return resourceManager.getAllIdentitiesSharing(objectURI);
	}

	@Override
	public String[] getTags() {
		return getCachedMetadataInSet(TAG_URI).toArray(new String[0]);
	}

	@Override
	public String[] getTypes() {
		// Values go through toString so non-String entries still yield a type string; order
		// follows the set's iteration.
		Object values[] = getCachedMetadataInSet(TYPE_URI).toArray();
		String types[]  = new String[values.length];
		for(int i=0; i<types.length; i++){
			types[i] = values[i].toString();
		}
		return types;
	}

	@Override
	public String getURI() {
		return this.objectURI;
	}

	@Override
	public boolean isOwn() {
		// Compares the cached owner with the manager's owner identity through Identity.equals.
		return getOwner().equals(prplObjectManager.getOwnerIdentity());
	}

	@Override
	public void removeMetadata(Pair<String, Object>... pairs) {
		if (isBatch) {
			addToBatch("prpl.removeResourceMetadata", pairs);
		}else {
			resourceManager.removeResourceMetadata(objectURI, pairs);
			for (Pair<String, Object> pair : pairs) {
				removeCacheMetadata(pair.getFirst(), pair.getSecond());
			}
		}
	}

	@Override
	public void removeMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.removeResourceMetadata", propertyURI, values);
		}else {
			resourceManager.removeResourceMetadata(objectURI, propertyURI, values);
			removeCacheMetadata(propertyURI, values);
		}
	}

	@Override
	public void removeType(String typeURI) {
		if (isBatch) {
			addToBatch("prpl.removeResourceMetadata", TYPE_URI, typeURI);
		}else {
			resourceManager.removeResourceType(objectURI, typeURI);
			removeCacheMetadata(TYPE_URI, typeURI);
		}
	}

	@Override
	public void setCreatedDate(Calendar date) {
		if (isBatch) {
			// Batch mode queues the Calendar itself under CREATED_DATE_URI, while the direct path
			// sends milliseconds to the manager and caches the Calendar.
			addToBatch("prpl.setResourceMetadata", CREATED_DATE_URI, date);
		}else {
			resourceManager.setResourceCreatedDate(objectURI, date.getTimeInMillis());
			setCachedMetadata(CREATED_DATE_URI, date);
		}		
	}

	@Override
	public void setLastModifiedDate(Calendar date) {
		if (isBatch) {
			addToBatch("prpl.setResourceMetadata", MODIFIED_DATE_URI, date);
		}else {
			resourceManager.setResourceLastModifiedDate(objectURI, date.getTimeInMillis());
			setCachedMetadata(MODIFIED_DATE_URI, date);
		}
	}

	@Override
	public void setMetadata(Pair<String, Object>... pairs) {
		if (isBatch) {
			addToBatch("prpl.setResourceMetadata", pairs);
		}else {
			resourceManager.setResourceMetadata(objectURI, pairs);
			for (Pair<String, Object> pair : pairs) {
				setCachedMetadata(pair.getFirst(), pair.getSecond());
			}
		}
	}

	@Override
	public void setMetadata(String propertyURI, Object... values) {
		if (isBatch) {
			addToBatch("prpl.setResourceMetadata", propertyURI, values);
		}else {
			resourceManager.setResourceMetadata(objectURI, propertyURI, values);
			setCachedMetadata(propertyURI, values);
		}
	}

	@Override
	public void setName(String name) {
		if (isBatch) {
			addToBatch("prpl.setResourceMetadata", NAME_URI, name);
		}else {
			resourceManager.setResourceName(objectURI, name);
			setCachedMetadata(NAME_URI, name);
		}
	}

	@Override
	public void shareWith(Group... group) {
		// The manager and batch receive URIs, but the cache stores the Group objects themselves
		// under the shares property, and unshareWith removes objects in the same form.
		String URIs[]  = URIUtils.getPRPLObjectURIs(group);
		if (isBatch) {
			// Queued directly on batchRequest with objectURI as first argument, unlike the
			// addToBatch path of the other mutators.
			batchRequest.addRequest("prpl.shareResourceWithGroups", objectURI, URIs);
		}else {
			resourceManager.shareResourceWithGroups(objectURI, URIs);
			addCacheMetadata("http://prpl.stanford.edu/#shares", group);
		}
	}

	@Override
	public void shareWith(Identity... identity) {
		String URIs[]  = URIUtils.getPRPLObjectURIs(identity);
		if (isBatch) {
			batchRequest.addRequest("prpl.shareResourceWithIdentities", objectURI, URIs);
		}else {
			resourceManager.shareResourceWithIdentities(objectURI, URIs);
			addCacheMetadata("http://prpl.stanford.edu/#shares", identity);
		}		

	}

	@Override
	public void unshareWith(Group... group) {
		String URIs[]  = URIUtils.getPRPLObjectURIs(group);
		if (isBatch) {
			batchRequest.addRequest("prpl.unshareResourceWithGroups", objectURI, URIs);
		}else {
			resourceManager.unshareResourceWithGroups(objectURI, URIs);
			removeCacheMetadata("http://prpl.stanford.edu/#shares", group);
		}		
	}

	@Override
	public void unshareWith(Identity... identity) {
		String URIs[]  = URIUtils.getPRPLObjectURIs(identity);
		if (isBatch) {
			batchRequest.addRequest("prpl.unshareResourceWithIdentities", objectURI, URIs);
		}else {
			resourceManager.unshareResourceWithIdentities(objectURI, URIs);
			removeCacheMetadata("http://prpl.stanford.edu/#shares", identity);
		}		
	}

	@Override
	public void makePrivate() {
		// Not batched: it reaches the manager at once even when isBatch is set, and updates no
		// cached metadata.
		resourceManager.makeResourcePrivate(objectURI);
	}

	@Override
	public void makePublic() {
		resourceManager.makeResourcePublic(objectURI);
	}
	
	@Override
	public void shareWithFriends() {
		Group friendGroup  = prplObjectManager.getGroupManager().getFriendsGroup();
		// Goes through shareWith, so batch mode and cache updates apply as for any other group.
		shareWith(friendGroup);
	}
	
	@Override
	public boolean beginTransaction() {
		return resourceManager.startTransaction(objectURI);

	}

	@Override
	public boolean commitTransaction() {
		return resourceManager.commitTransaction(objectURI);
	}

	@Override
	public boolean rollbackTransaction() {
		// The PCB drops the changes, so the cache must drop them too.
		boolean aborted = resourceManager.abortTransaction(objectURI);
		// Runs whether or not the abort succeeded, so the cached metadata is refreshed in both
		// cases.
		refresh();
		return aborted;
	}

}
