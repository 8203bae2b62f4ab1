package edu.stanford.prpl.api;

/**
 * A SPARQL query given as an object rather than as text.
 */
public interface SPARQLQuery {
}
