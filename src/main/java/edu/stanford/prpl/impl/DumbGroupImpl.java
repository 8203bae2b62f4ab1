/*
 * Presents a group URI as a Group that forwards each operation to the GroupManager, or to the
 * ResourceManager for sharing and listing resources. Only the group name is kept locally, after
 * its first lookup. Members given as varargs become one URI array in a single manager call.
 * Resources are shared or unshared with one manager call per resource. Tags are ordinary metadata
 * under TAG_URI. Batch calls do nothing and report false.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.URIUtils;

import java.util.Arrays;
import java.util.Iterator;

public class DumbGroupImpl extends PRPLObjectImpl implements Group {
	
	public static final String HAS_MEMBER_URI = "http://prpl.stanford.edu/#hasMember";
	public static final String SHARES_URI = "http://prpl.stanford.edu/#shares";
	
	PRPLObjectManager.GroupManager groupManager;
	/**
	 * Filled by the first getName call. Null means not yet fetched, so a group whose manager
	 * returns a null name is looked up again on every call.
	 */
	String groupName;
	
	public DumbGroupImpl(String groupUri, PRPLObjectManager objManager) {
		super(groupUri, objManager);
		groupManager = objManager.getGroupManager();
	}

	@Override
	public void addMember(Identity... identity) {
		String[] URIs = URIUtils.getPRPLObjectURIs(identity);
		
		groupManager.addIdentityToGroup(objectURI, URIs);
	}

	@Override
	public Identity[] getMembers() {
		return groupManager.getAllGroupMembers(objectURI);
	}

	@Override
	public String getName() {
		if (groupName == null)
			groupName = groupManager.getGroupName(objectURI);
		
		return groupName;
	}

	@Override
	public Iterator<Resource> getResources() {
		// The iterator runs over the list the manager returns for this group's URI.
		return prplObjectManager.getResourceManager()
				.getAllResourcesSharedWithGroup(objectURI)
				.iterator();
	}

	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public boolean isMember(Identity identity) {
		// The manager decides membership from the identity's URI, not from the Java object.
		return groupManager.isIdentityGroupMember(objectURI, identity.getURI());
	}

	@Override
	public void removeMember(Identity... identity) {
	    String[] URIs = URIUtils.getPRPLObjectURIs(identity);
	    
	    groupManager.removeIdentityFromGroup(objectURI, URIs);
	}

	@Override
	public void share(Resource... resources) {
		// Makes one manager call per resource, each sharing that resource's URI with this single
		// group. An empty argument makes no calls.
		for (Resource resource : resources)
			prplObjectManager.getResourceManager()
				.shareResourceWithGroups(resource.getURI(), objectURI);
	}

	@Override
	public void unshare(Resource... resources) {
		for (Resource resource : resources)
			prplObjectManager.getResourceManager()
				.unshareResourceWithGroups(resource.getURI(), objectURI);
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
	public void shareGroupWithMembers() {
		groupManager.shareResourcesWith(objectURI, objectURI);
	}

	@Override
	public void addMetadata(String propertyURI, Object... values) {
		groupManager.addGroupMetadata(objectURI, propertyURI, values);
	}

	@Override
	public Object[] getMetadata(String propertyURI) {
		return groupManager.getGroupMetadata(objectURI, propertyURI);
	}

	@Override
	public Object getMetadata(String propertyURI, int index) {
		return groupManager.getGroupMetadata(objectURI, propertyURI, index);
	}

	@Override
	public void removeMetadata(String propertyURI, Object... values) {
		groupManager.removeGroupMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void setMetadata(String propertyURI, Object... values) {
		groupManager.setGroupMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void addTags(String... tags) {
		// The cast passes the tags as the varargs array itself. Without it, the whole String[]
		// would be wrapped as one Object element.
		addMetadata(TAG_URI, (Object[])tags);
	}

	@Override
	public String[] getTags() {
		// The manager gives an Object[] of the tag strings; they are copied into a String[].
		return Arrays.asList(getMetadata(TAG_URI)).toArray(new String[]{});
	}
}
