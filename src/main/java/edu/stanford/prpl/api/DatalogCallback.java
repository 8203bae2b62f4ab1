package edu.stanford.prpl.api;

/**
 * Receives what a standing Datalog query sends: each solution as it comes, then "DONE".
 */
public interface DatalogCallback {

	void onResults(Object results);
}
