/*
 * Represents a type assertion "var a type" as a predicate named #TYPE holding exactly two
 * variables: the subject at index 0 and the type at index 1. It can optionally be tied to a remote
 * and an owner. It can be rewritten as an ordinary three-place predicate using the RDF type
 * property, and it prints in the bracketed, parenthesised form.
 */
package edu.stanford.prpl.impl.datalog.parser;

import java.util.ArrayList;

public class TypePredicate extends Predicate {
  final static String NAME = "#TYPE";
  final static int VAR_INDEX = 0;
  final static int TYP_INDEX = 1;

  public TypePredicate(Variable var, Variable type, boolean negated) {
    super(NAME, new ArrayList<Variable>(), negated);
    this.variables_.add(var);
    this.variables_.add(type);
  }

  public TypePredicate(Variable var, Variable type, Variable remote, 
      Variable owner, boolean negated) {
    super(NAME, remote, owner, new ArrayList<Variable>(), negated);
    this.variables_.add(var);
    this.variables_.add(type);
  }

  /**
   * Builds the triple (var, rdf:type, type) as an unnamed predicate, keeping the negation and the
   * remote; the owner is not carried over.
   */
  public Predicate asIntensional() {
    ArrayList<Variable> vars = new ArrayList<Variable>();
    vars.add(variables_.get(VAR_INDEX));
    vars.add(new Constant("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>"));
    vars.add(variables_.get(TYP_INDEX));
    if (remote() != null)
      return new Predicate("", remote(), vars, this.negated());
    else
      return new Predicate("", vars, this.negated());
  }

  public String toString() {
    String retVal = "";

    if (this.negated_)
      retVal += "!";

    if (remote() != null)
      retVal += "[" + remote() + "]" + "(";
    else
      retVal += "(";

    retVal += variables_.get(VAR_INDEX) + " a " + variables_.get(TYP_INDEX);
    retVal += ")";
    return retVal;
  }
}
