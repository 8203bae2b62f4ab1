package edu.stanford.prpl.api;

/**
 * Any object kept by a PCB, known by its URI.
 */
public interface PRPLObject {

	String getURI();

	/**
	 * Starts queueing changes instead of sending them one by one.
	 * @return false when the object does not batch
	 */
	boolean beginBatch();

	/**
	 * Sends the changes queued since beginBatch.
	 */
	boolean commitBatch();

	/**
	 * Drops whatever the object holds locally, so the next read goes to the PCB.
	 */
	boolean refresh();
}
