package edu.stanford.prpl.api;

/**
 * Exchanges the semantic-web index with the PCB of another identity.
 */
public interface PRPLSemanticWebManager {

	boolean pushTo(String dataSyncTypeURI);

	boolean pullFrom(String dataSyncTypeURI);

	boolean syncWith(String dataSyncTypeURI);

	boolean clear(String dataSyncTypeURI);

	/**
	 * @return millis of the last modification, 0 if unknown
	 */
	long getLastModifiedDate();
}
