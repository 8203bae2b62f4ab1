package edu.stanford.prpl.api;

/**
 * Transactions on one resource, keyed by its URI.
 */
public interface TransactionManager {

	boolean startTransaction(String resourceURI);

	boolean commitTransaction(String resourceURI);

	boolean abortTransaction(String resourceURI);

	boolean isTransactionInProcee(String resourceURI);
}
