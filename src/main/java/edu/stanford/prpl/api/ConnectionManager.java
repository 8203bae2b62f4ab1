package edu.stanford.prpl.api;

/**
 * Keeps the connection of a standing Datalog query and hands what arrives to a callback.
 */
public interface ConnectionManager {

	void runQuery(String query, boolean closeOnStable, DatalogCallback callback, boolean poll);

	void runQuery(String query, boolean closeOnStable, DatalogCallback callback, int timeOut);

	/**
	 * Asks the PCB to end the standing query with the ID of the given query.
	 */
	void sendKillRequest(String query);

	void close();
}
