package edu.stanford.prpl.impl.datalog.parser;

import edu.stanford.prpl.impl.datalog.QueryException;

/**
 * A statement that does not follow the Datalog grammar; the message names the line.
 */
public class ParseException extends QueryException {
	private static final long serialVersionUID = 1L;

	public ParseException(String message, Tokenizer tok) {
		super("Line " + tok.lineNumber() + ": " + message);
	}
}
