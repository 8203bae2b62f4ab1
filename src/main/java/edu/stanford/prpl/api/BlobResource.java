package edu.stanford.prpl.api;

import java.io.InputStream;

/**
 * A resource whose content is a blob kept by a blob server.
 */
public interface BlobResource extends Resource {

	/**
	 * @return the whole blob, read from the blob server with a read ticket
	 */
	InputStream getBlob();

	/**
	 * @return len bytes of the blob from startPosition on
	 */
	byte[] getBlob(int startPosition, int len);

	/**
	 * @param right "R" to read or "W" to write
	 * @return a blob ticket for this resource, signed by its PCB
	 */
	Ticket getTicket(String right);

	long getSize();

	String getMimeType();

	String getContentHash();
}
