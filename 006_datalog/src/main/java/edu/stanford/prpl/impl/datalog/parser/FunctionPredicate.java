package edu.stanford.prpl.impl.datalog.parser;

import java.util.ArrayList;

/**
 * A $function(...) or @reduction(...) predicate.
 */
public class FunctionPredicate extends Predicate {

	private boolean isReduction_;

	public FunctionPredicate(String name, ArrayList<Variable> variables, boolean negated, boolean isReduction) {
		super(name, variables, negated);
		isReduction_ = isReduction;
	}

	public boolean isReduction() {
		return isReduction_;
	}
}
