/*
 * Implements the blob side of a resource view by forwarding each call to the blob manager of the
 * object manager given at construction, keyed by this resource's URI. No value read is kept in
 * this class, so every call goes to the manager again.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Ticket;

import java.io.InputStream;

/**
 * A cached resource whose blob is read through the manager's blob manager.
 */
public class BlobResourceImpl extends ResourceImpl implements BlobResource {

	public BlobResourceImpl(String objectURI, PRPLObjectManager objManager) {
		super(objectURI, objManager);
	}

	@Override
	public InputStream getBlob() {
		// Uses the overload keyed only by URI, so no server URL or ticket is passed from here.
		return prplObjectManager.getBlobManager().getResourceBlob(objectURI);
	}

	@Override
	public byte[] getBlob(int startPosition, int len) {
		return prplObjectManager.getBlobManager().getResourceBlob(objectURI, startPosition, len);
	}

	@Override
	public Ticket getTicket(String right) {
		return prplObjectManager.getBlobManager().getResourceBlobTicket(objectURI, right);
	}

	@Override
	public long getSize() {
		return prplObjectManager.getBlobManager().getResourceBlobSize(objectURI);
	}

	@Override
	public String getMimeType() {
		return prplObjectManager.getBlobManager().getResourceBlobMimeType(objectURI);
	}

	@Override
	public String getContentHash() {
		return prplObjectManager.getBlobManager().getResourceBlobContentHash(objectURI);
	}
}
