/*
 * Presents a resource URI as a Resource in which nearly every operation is one ResourceManager
 * call keyed by that URI. Only the name is cached locally, and it changes only after a successful
 * setName. Dates cross the manager as epoch milliseconds and are converted to and from Calendar
 * objects here. Sharing converts the varargs groups or identities to a URI array and makes a
 * single manager call. makePublic and shareWithFriends fetch a group from the GroupManager and
 * reuse shareWith. Transaction and batch calls do nothing and report false, while refresh reports
 * true.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.URIUtils;

import java.util.Calendar;

public class DumbResourceImpl extends PRPLObjectImpl implements Resource {
	public static final String PRPL_RESOURCE_URI = "http://prpl.stanford.edu/#Resource";
	public static final String PRPL_BLOB_RESOURCE_URI = "http://prpl.stanford.edu/#BlobResource";
	
	/* Common Resource metadata */
	public static final String CREATED_DATE_URI = "http://prpl.stanford.edu/#createdDate";
	public static final String MODIFIED_DATE_URI = "http://prpl.stanford.edu/#modifiedDate";
	public static final String TAG_URI = "http://prpl.stanford.edu/#tag";
	public static final String OWNER_URI = "http://prpl.stanford.edu/#owner";
	
	PRPLObjectManager.ResourceManager resourceManager;
	
	/**
	 * Null until getName first fetches it or the manager accepts a setName.
	 */
	String resourceName;
	
	public DumbResourceImpl(String objectURI, PRPLObjectManager objManager) {
		super(objectURI, objManager);
		resourceManager = objManager.getResourceManager();
	}

	@Override
	public void addMetadata(Pair<String, Object>... pairs) {
		resourceManager.addResourceMetadata(objectURI, pairs);
	}

	@Override
	public void addMetadata(String propertyURI, Object... values) {
		resourceManager.addResourceMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void addTags(String... tags) {
		resourceManager.addResourceTags(objectURI, tags);
	}

	@Override
	public void addType(String typeURI) {
		resourceManager.addResourceType(objectURI, typeURI);
	}

	@Override
	public BlobResource asBlobResource() {
		// Returns null for a resource the manager does not report as a blob, so callers must check
		// the result before using it.
		if (resourceManager.isBlobResource(objectURI))
			return resourceManager.getBlobResource(objectURI);
				
		return null;
	}

	@Override
	public boolean canAccess(Group group) {
		// Access is checked by the group's URI on the manager side. The group argument must be
		// non-null, since its URI is read here.
		return resourceManager.checkAccessGroupURI(objectURI, group.getURI());
	}

	@Override
	public boolean canAccess(Identity identity) {
		return resourceManager.checkAccessIdentityURI(objectURI, identity.getURI());
	}

	@Override
	public Calendar getCreatedDate() {
		// Each call returns a fresh Calendar in the default time zone, so changing it does not
		// change the stored date. For example, a stored value of 86400000 ms gives a Calendar one
		// day after the epoch.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(resourceManager.getResourceCreatedDate(objectURI));
		
		return cal;
	}

	@Override
	public Calendar getLastModifiedDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(resourceManager.getResourceLastModifiedDate(objectURI));
		
		return cal;
	}

	@Override
	public Object[] getMetadata(String propertyURI) {
		return resourceManager.getResourceMetadata(objectURI, propertyURI);
	}

	@Override
	public Object getMetadata(String propertyURI, int index) {
		return resourceManager.getResourceMetadata(objectURI, propertyURI, index);
	}

	@Override
	public String[] getMetadataProperties() {
		return resourceManager.getResourceMetadataProperties(objectURI);
	}

	@Override
	public String getName() {
		if (resourceName == null)
			resourceName = resourceManager.getResourceName(objectURI);
		
		return resourceName;
	}

	@Override
	public Identity getOwner() {
		return resourceManager.getResourceOwner(objectURI);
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
		return resourceManager.getResourceTags(objectURI);
	}

	@Override
	public String[] getTypes() {
		return resourceManager.getResourceTypes(objectURI);
	}

	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public boolean isOwn() {
		return resourceManager.isOwn(objectURI);
	}

	@Override
	public void removeMetadata(Pair<String, Object>... pairs) {
		resourceManager.removeResourceMetadata(objectURI, pairs);
	}

	@Override
	public void removeMetadata(String propertyURI, Object... values) {
		resourceManager.removeResourceMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void removeType(String typeURI) {
		resourceManager.removeResourceType(objectURI, typeURI);
	}

	@Override
	public void setCreatedDate(Calendar date) {
		// Only the instant is stored. The Calendar's time zone is lost through getTimeInMillis.
		resourceManager.setResourceCreatedDate(objectURI, date.getTimeInMillis());
	}

	@Override
	public void setLastModifiedDate(Calendar date) {
		resourceManager.setResourceLastModifiedDate(objectURI, date.getTimeInMillis());
	}

	@Override
	public void setMetadata(Pair<String, Object>... pairs) {
		resourceManager.setResourceMetadata(objectURI, pairs);
	}

	@Override
	public void setMetadata(String propertyURI, Object... values) {
		resourceManager.setResourceMetadata(objectURI, propertyURI, values);
	}

	@Override
	public void setName(String name) {
		// The cached name is updated only when the manager returns true. A rejected name leaves
		// the earlier value in place.
		if (resourceManager.setResourceName(objectURI, name))
			resourceName = name;
	}

	@Override
	public void shareWith(Group... group) {
		// All the groups go to the manager in one call as an array of their URIs.
		String[]URIs = URIUtils.getPRPLObjectURIs(group);
        resourceManager.shareResourceWithGroups(objectURI, URIs);
	}

	@Override
	public void shareWith(Identity... identity) {
        String[]URIs = URIUtils.getPRPLObjectURIs(identity);
        resourceManager.shareResourceWithIdentities(objectURI, URIs);
	}

	@Override
	public void unshareWith(Group... group) {
	    String[]URIs = URIUtils.getPRPLObjectURIs(group);
	    resourceManager.unshareResourceWithGroups(objectURI, URIs);
	}

	@Override
	public void unshareWith(Identity... identity) {
	    String[]URIs = URIUtils.getPRPLObjectURIs(identity);
	    resourceManager.unshareResourceWithIdentities(objectURI, URIs);
	}

	@Override
	public void makePrivate() {
		resourceManager.makeResourcePrivate(objectURI);
	}

	@Override
	public void makePublic() {
		// The public group is shared through shareWith, so it reaches the manager as a one-element
		// URI array.
		Group publicGroup = prplObjectManager.getGroupManager().getPublicGroup();

		shareWith(publicGroup);
	}

	@Override
	public void shareWithFriends() {
		Group friendGroup = prplObjectManager.getGroupManager().getFriendsGroup();
		
		shareWith(friendGroup);
	}


	/**
	 * There is no transaction or batch support here: begin, commit and rollback all report false.
	 */
	@Override
	public boolean beginTransaction() {
		return false;
	}



	@Override
	public boolean commitTransaction() {
		return false;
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
	public boolean rollbackTransaction() {
		return false;
	}
}
