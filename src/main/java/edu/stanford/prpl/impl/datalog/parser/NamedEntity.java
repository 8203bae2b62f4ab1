package edu.stanford.prpl.impl.datalog.parser;

/**
 * Something of a Datalog statement that has a name: a predicate or a variable.
 */
public interface NamedEntity {

	String name();
}
