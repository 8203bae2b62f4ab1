/*
 * Statement for a head followed by '?', printed back in that form, whose check accepts every
 * query.
 */
package edu.stanford.prpl.impl.datalog.parser;

public class QueryStmt extends Statement {
	public QueryStmt(Predicate head) {
		super(head);
	}
	  
  public String toString() {
    return head().toString() + "?";
  }

  protected void _check() throws SemanticException {
  }
}
