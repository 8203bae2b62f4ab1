/*
 * Presents a group URI as a Group whose reads come from a metadata cache held by the superclass.
 * Most writes follow one of two paths. Outside batch mode, they call the GroupManager first and
 * then update that cache. In batch mode, they queue a named request and leave the cache alone.
 * Members are cached under HAS_MEMBER_URI, shared resources under SHARES_URI, the name under
 * NAME_URI and tags under TAG_URI. shareGroupWithMembers bypasses both the batch and the cache.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.URIUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * group理应继承cachedPRPLobject的方法，因为它会在内存中缓存相关的成员变量等等。
 */
public class GroupImpl extends CachedPRPLObjectImpl implements Group {
	
	public static final String HAS_MEMBER_URI = "http://prpl.stanford.edu/#hasMember";
	public static final String SHARES_URI = "http://prpl.stanford.edu/#shares";
	PRPLObjectManager.GroupManager groupManager;
	
	
	/**
	 * A null manager leaves groupManager unset, so every non-batch write needs a non-null manager
	 * here.
	 */
	public GroupImpl(String groupUri, PRPLObjectManager objManager) {
		super(groupUri, objManager);
		if(objManager!=null){
		groupManager = objManager.getGroupManager();
		}
	}

	@Override
	public void addMember(Identity... identity) {
	    String[] URIs = URIUtils.getPRPLObjectURIs(identity);
	    // In batch mode the request is queued under its method name with the URI array, and the
	    // cache is left alone. getMembers therefore does not yet show the new members.
	    if(isBatch){
	        batchRequest.addRequest("prpl.addIdentityToGroup",objectURI,URIs);
	    }else{
	        groupManager.addIdentityToGroup(objectURI, URIs);
	        // The cache changes only after the manager call returns, so if that call throws, the
	        // cached members stay as they were.
	        addCacheMetadata(HAS_MEMBER_URI, identity);
	    }
	}

	@Override
	public Identity[] getMembers() {
		// Members are read from the cache only, with getCachedMetadata asked for Identity-typed
		// values.
		return (Identity[])getCachedMetadata(HAS_MEMBER_URI, Identity.class);
	}

	@Override
	public String getName() {
		// The name is the first cached NAME_URI value.
		return (String)getCachedMetadata(NAME_URI,0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Resource> getResources() {
	    List<Resource> l = prplObjectManager.getResourceManager().getAllResourcesSharedWithGroup(objectURI);
		// A null list from the manager yields null here rather than an empty iterator.
		return l == null ? null : l.iterator();
	}

	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public boolean isMember(Identity identity) {
		// contains matches by the cached objects' equals. A missing or empty member set gives
		// false.
		Set<Object> set =  getCachedMetadataInSet(HAS_MEMBER_URI);
		if(CollectionUtils.hasElement(set)){
			return set.contains(identity);
		}
		return false;
	}

	@Override
	public void removeMember(Identity... identity) {
	    String[] URIs = URIUtils.getPRPLObjectURIs(identity);
	    if(isBatch){
	        batchRequest.addRequest("prpl.removeIdentityFromGroup",objectURI,URIs);
	    }else{
	        groupManager.removeIdentityFromGroup(objectURI, URIs);
	        removeCacheMetadata(HAS_MEMBER_URI, identity);
	    }
	}

	@Override
	public void share(Resource... resources) {
	    String[] URIs = URIUtils.getPRPLObjectURIs(resources);
	    if(isBatch){
	        batchRequest.addRequest("prpl.shareResourcesWith",objectURI,URIs);
	    }else{
	        groupManager.shareResourcesWith(objectURI, URIs);
	        addCacheMetadata(SHARES_URI, resources);
	    }
	}

	@Override
	public void unshare(Resource... resources) {
	    String[] URIs = URIUtils.getPRPLObjectURIs(resources);
	    if(isBatch){
            batchRequest.addRequest("prpl.unshareResourcesWith",objectURI,URIs);
        }else{
    	    groupManager.unshareResourcesWith(objectURI, URIs);
    	    removeCacheMetadata(SHARES_URI, resources);
        }
	}
	

	@Override
	public void shareGroupWithMembers() {
		groupManager.shareResourcesWith(objectURI, objectURI);
	}

	@Override
	public void addMetadata(String propertyURI, Object... values) {
        if(isBatch){
            // Metadata writes queue through addToBatch, which takes only the property and values,
            // not addRequest with the URI.
            addToBatch("prpl.addGroupMetadata",propertyURI,values);
        }else{
    		groupManager.addGroupMetadata(objectURI, propertyURI, values);
    		addCacheMetadata(propertyURI, values);
        }
	}

	@Override
	public void removeMetadata(String propertyURI, Object... values) {
        if(isBatch){
            addToBatch("prpl.removeGroupMetadata",propertyURI,values);
        }else{
    		groupManager.removeGroupMetadata(objectURI, propertyURI, values);
    		removeCacheMetadata(propertyURI, values);
        }
	}

	@Override
	public void setMetadata(String propertyURI, Object... values) {
        if(isBatch){
            addToBatch("prpl.setGroupMetadata",propertyURI,values);
        }else{
    		groupManager.setGroupMetadata(objectURI, propertyURI, values);
    		setCachedMetadata(propertyURI, values);
        }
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
	public void addTags(String... tags) {
		addMetadata(TAG_URI, (Object[])tags);
	}

	@Override
	public String[] getTags() {
		// Tags are read from the cached set, so duplicates collapse and their order follows the
		// set's iteration order.
		return getCachedMetadataInSet(TAG_URI).toArray(new String[]{});
	}
}
