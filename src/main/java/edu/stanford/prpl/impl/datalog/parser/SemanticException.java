/*
 * QueryException for semantic errors, which Statement.check passes on from a subclass's _check.
 */
package edu.stanford.prpl.impl.datalog.parser;

import edu.stanford.prpl.impl.datalog.QueryException;

public class SemanticException extends QueryException {
	private static final long serialVersionUID = 1L;
	public SemanticException() { super(); }
	public SemanticException(String descr) { super(descr); }
}
