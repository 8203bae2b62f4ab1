package edu.stanford.prpl.impl.datalog.parser;

/**
 * A "head." statement: a fact.
 */
public class FactStmt extends Statement {

	public FactStmt(Predicate head) {
		super(head);
	}

	public String toString() {
		return head().toString() + ".";
	}

	/**
	 * A fact holds constants only.
	 */
	protected void _check() throws SemanticException {
		for (Variable v : head().variables()) {
			if (v.isVar())
				throw new SemanticException("Fact " + this + " holds the variable " + v);
		}
	}
}
