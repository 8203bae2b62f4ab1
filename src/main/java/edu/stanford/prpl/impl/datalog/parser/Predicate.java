/*
 * Holds one datalog atom: a name, ordered argument terms, a negation flag and two optional
 * annotations, from_ and to_, which the parser fills from '[...]' and '{...}'. An empty name marks
 * a triple, which is valid only with three arguments and whose name() is its whole text.
 * containsVar reports whether a term appears among the arguments, as from_, or both.
 */
package edu.stanford.prpl.impl.datalog.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class Predicate implements NamedEntity {
	protected String name_;
	protected Variable from_;
  protected Variable to_;
	protected ArrayList<Variable> variables_;
	protected boolean negated_;
	protected HashSet<Variable> variableSet_;

	public Predicate(String name, ArrayList<Variable> variables, boolean negated) {
		this(name, null, null, variables, negated);
	}

	public Predicate(String name, Variable from, ArrayList<Variable> variables, boolean negated) {
	  this(name, from, null, variables, negated);
	}
	
	public Predicate(String name, Variable from, Variable to, ArrayList<Variable> variables, boolean negated) {
		name_ = name;
		from_ = from;
		to_ = to;
		variables_ = variables;
		negated_ = negated;
	}

	public String name() {
		return isTriple() ? this.toString() : name_;
	}
	
	public Variable remote() {
		return from_;
	}

  public Variable to() {
    return to_;
  }
	
	public boolean negated() {
		return negated_;
	}

	public ArrayList<Variable> variables() {
		// Returns a copy, so callers cannot change the argument list through it.
		return new ArrayList<Variable>(variables_);
	}

	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public Variable variable(int i) {
		try {
			return variables_.get(i);
		} catch (Exception e) {
			return null;
		}
	}

	public int numVariables() {
		return variables_.size();
	}
	
	public boolean isTriple() { return name_.equals(""); }
	
	public boolean isValid() {
		// a triple needs exactly three variables
		return (!isTriple() || numVariables() == 3);
	}

	/**
	 * Renders, for example, "!p[?r]{?o}(?a, ?b)". With no arguments size is -1, which gives "p()".
	 */
	public String toString() {
		Variable dum;
		String result = (negated_ ? "!" : "") + name_
				+ ((dum = remote()) != null ? "["+dum+"]" : "")
        + ((dum = to()) != null ? "{"+dum+"}" : "")
        + "(";
		int size = numVariables()-1;
		for(int i=0;i<size;i++)
			result = result + variable(i) + ", ";
		return result
				+ (size > -1 ? variable(size) : "")
				+ ")";
	}
	
	public boolean equalsLeaf(Predicate pred) { return true; }
	
	/**
	* Where a variable occurs in a predicate: in its body, in its location,
	* in both or in neither.
	*/
	enum VariableLocation {
    NONE(false, false),
		BODY_ONLY(true, false),
		LOC_ONLY(false, true),
		BODY_AND_LOC(true, true);
		
		private boolean body_;
		private boolean loc_;
		
		VariableLocation(boolean body, boolean loc) {
			body_ = body;
			loc_  = loc;
		}
		
		public boolean inBody() {return body_;}
		
		public boolean inLocation() {return loc_;}
	}
	
	/**
	 * Only from_ counts as the location here, and to_ is not consulted; arguments are compared
	 * with equals.
	 */
	VariableLocation containsVar(Variable v) {
		Variable myV;
		
		Iterator<Variable> iter = this.variables().iterator();
		while(iter.hasNext()) {
			myV = iter.next();
			if(myV.equals(v))
				if(from_ != null && from_.equals(v))
					return VariableLocation.BODY_AND_LOC;
				else
					return VariableLocation.BODY_ONLY;
		}
		if(from_ != null && from_.equals(v))
			return VariableLocation.LOC_ONLY;
		else
			return VariableLocation.NONE;
	}
	
}
