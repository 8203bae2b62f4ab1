package edu.stanford.prpl.impl.datalog.parser;

import java.util.ArrayList;

/**
 * A $function(...) or @reduction(...) predicate.
 */
public class FunctionPredicate extends Predicate {

	/**
	 * @param isReduction true for an @reduction
	 */
	public FunctionPredicate(String name, ArrayList<Variable> variables, boolean negated, boolean isReduction) {
		super(name, variables, negated);
	}
}
