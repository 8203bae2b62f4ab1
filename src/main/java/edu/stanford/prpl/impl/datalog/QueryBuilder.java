package edu.stanford.prpl.impl.datalog;

import edu.stanford.prpl.impl.datalog.parser.Parser;
import edu.stanford.prpl.impl.datalog.parser.Tokenizer;

/**
 * Collects the statements of a Datalog query, each parsed and checked as it is added.
 */
public class QueryBuilder {

	private StringBuilder query = new StringBuilder();

	/**
	 * Adds one statement, such as "p(?x) :- q(?x)." or "p(?x)?".
	 * @throws QueryException when the statement does not parse or fails its check
	 */
	public void stmtAdd(String statement) throws QueryException {
		Tokenizer tok = new Tokenizer(statement);
		tok.advance();
		Parser.ParseStatement(tok).check();
		if (tok.advance())
			throw new QueryException("More than one statement in: " + statement);
		query.append(statement.trim()).append('\n');
	}

	/**
	 * @return the statements added so far, one a line
	 */
	@Override
	public String toString() {
		return query.toString();
	}
}
