/*
 * Drives the datalog `Tokenizer` and `Parser`. `parse` moves the tokenizer onto its first token,
 * then `ParseStatement` reads one statement, whose class tells a fact, a query and a rule apart.
 * `check()` is a separate semantic pass, so the tests that expect `SemanticException` or
 * `QueryException` call it after a parse that succeeds.
 */
package edu.stanford.prpl.impl.datalog.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.impl.datalog.QueryException;
import edu.stanford.prpl.impl.datalog.parser.Tokens.Token;

import org.junit.Test;

public class ParserTest {

	private static Statement parse(String text) throws ParseException {
		Tokenizer tok = new Tokenizer(text);
		// `ParseStatement` starts from the current token, so the tokenizer must be advanced once
		// first.
		tok.advance();
		return Parser.ParseStatement(tok);
	}

	@Test
	public void theThreeFormsGiveTheirStatements() throws Exception {
		// A statement ending in '.' with no ':-' is a fact, and one ending in '?' is a query.
		Statement fact = parse("Friend('<prpl://identity/#bob>', \"Bob\").");
		assertTrue(fact instanceof FactStmt);
		fact.check();

		Statement query = parse("Friend(?who, ?name)?");
		assertTrue(query instanceof QueryStmt);

		// The body has three parts: a triple, a negated predicate, and a triple written with 'a'.
		Statement rule = parse("Name(?s, ?n) :- (?s, '<http://prpl.stanford.edu/#name>', ?n), !Hidden(?s), (?s a '<http://prpl.stanford.edu/#Person>').");
		assertTrue(rule instanceof ImplStmt);
		rule.check();
		ImplStmt impl = (ImplStmt) rule;
		assertEquals(3, impl.body().size());
		Predicate triple = impl.body().get(0);
		assertTrue(triple.isTriple());
		assertEquals("<http://prpl.stanford.edu/#name>", triple.variable(1).name());
		assertFalse(triple.variable(1).isVar());
		assertTrue(impl.body().get(1).negated());
		// The keyword 'a' is turned into the `rdf:type` URI.
		assertEquals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>", impl.body().get(2).variable(1).name());
	}

	@Test
	public void remoteOwnerAndNumberArguments() throws Exception {
		// `[?own]` gives the remote variable and `{owner}` a constant marked as owner. Numbers are
		// kept as their text, "5" and "2.5".
		ImplStmt rule = (ImplStmt) parse("Far(?v) :- Near[?own]{owner}(?v, 5, 2.5), Id(?own).");
		Predicate near = rule.body().get(0);
		assertEquals("?own", near.remote().name());
		assertTrue(((Constant) near.to()).isOwner());
		assertEquals("5", near.variable(1).name());
		assertEquals("2.5", near.variable(2).name());
	}

	@Test
	public void nestedPredicatesKeepTheirPlaces() throws Exception {
		Statement fact = parse("Total(?x, Sum(?y)).");
		assertEquals("Total", fact.head().name());
		// Nested predicates are flattened into the body, each after those nested in it, so R sits
		// at 1 and Q, the outermost, is last.
		ImplStmt rule = (ImplStmt) parse("P(?x) :- Q(?x, R(?y, S(?z))).");
		assertEquals(3, rule.body().size());
		assertEquals("R", rule.body().get(1).name());
		assertEquals("Q", rule.body().get(2).name());
	}

	@Test
	public void brokenStatementsAreReported() throws Exception {
		try {
			// A missing comma is reported with "Expected", and input that stops mid-statement with
			// "end of input".
			parse("Name(?s) :- (?s, ?p ?o).");
			fail("parsed");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected"));
		}
		try {
			parse("Name(?s");
			fail("parsed");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("end of input"));
		}
		try {
			// Head variable `?x` does not occur in the body, and the error names it. A variable in
			// a fact fails with `QueryException`.
			parse("Name(?s, ?x) :- Other(?s).").check();
			fail("unbound head variable accepted");
		} catch (SemanticException e) {
			assertTrue(e.getMessage().contains("?x"));
		}
		try {
			parse("Fact(?x).").check();
			fail("variable in a fact accepted");
		} catch (QueryException e) {
		}
	}

	@Test
	public void tokenizerTellsTokensApart() {
		// The '#' comment yields no token, 'a b' is a single `CONSTANT`, and 7 is a
		// `NUMBER_CONSTANT`. Once `advance` returns false, `peekToken` gives EOF.
		Tokenizer tok = new Tokenizer("p(?x) :- q(?x, 'a b', 7). # comment");
		StringBuilder types = new StringBuilder();
		while (tok.advance())
			types.append(tok.curToken()).append(' ');
		assertEquals("NAME LEFT_PAREN VARIABLE RIGHT_PAREN IMPLICATION NAME LEFT_PAREN VARIABLE SEPARATOR "
				+ "CONSTANT SEPARATOR NUMBER_CONSTANT RIGHT_PAREN END_STMT ", types.toString());
		assertEquals(Token.EOF, tok.peekToken());
	}
}
