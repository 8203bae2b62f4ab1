package edu.stanford.prpl.impl.datalog.parser;

import java.util.ArrayList;

/**
 * A "head :- p1, p2." statement: a rule.
 */
public class ImplStmt extends Statement {

	private ArrayList<Predicate> body_;

	public ImplStmt(Predicate head, ArrayList<Predicate> body) {
		super(head);
		body_ = body;
	}

	public ArrayList<Predicate> body() {
		return new ArrayList<Predicate>(body_);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(head().toString()).append(" :- ");
		for (int i = 0; i < body_.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(body_.get(i));
		}
		return sb.append(".").toString();
	}

	/**
	 * Every variable of the head must be bound by a predicate of the body that is not negated.
	 */
	protected void _check() throws SemanticException {
		for (Variable v : head().variables()) {
			if (!v.isVar() || v.isDontCare())
				continue;
			boolean bound = false;
			for (Predicate p : body_) {
				if (!p.negated() && (p.variables().contains(v) || v.equals(p.remote())))
					bound = true;
			}
			if (!bound)
				throw new SemanticException("Variable " + v + " of " + head() + " is not bound in the body");
		}
	}
}
