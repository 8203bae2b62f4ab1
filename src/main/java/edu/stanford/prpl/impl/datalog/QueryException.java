package edu.stanford.prpl.impl.datalog;

/**
 * A Datalog query that cannot be parsed or does not make sense.
 */
public class QueryException extends Exception {
	private static final long serialVersionUID = 1L;

	public QueryException() {
		super();
	}

	public QueryException(String descr) {
		super(descr);
	}
}
