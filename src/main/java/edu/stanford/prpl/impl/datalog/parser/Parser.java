/*
 * Recursive-descent parser that turns the Tokenizer's token stream into a fact, query or rule
 * Statement. ParseStatement parses a head with ParsePredicate, picks the statement kind from the
 * token after it and, for a rule, collects body predicates until '.'. ParsePredicate reads '!'
 * prefixes, a name, '[...]' and '{...}' annotations and a parenthesized argument list whose
 * entries may be named predicates, parsed by recursion and returned ahead of the predicate holding
 * them. Callers must advance the tokenizer once before ParseStatement, and each predicate parse
 * stops on its closing ')' for the caller to step past.
 */
package edu.stanford.prpl.impl.datalog.parser;

import edu.stanford.prpl.impl.datalog.QueryException;
import edu.stanford.prpl.impl.datalog.parser.Tokens.Token;

import java.util.ArrayList;
import java.util.HashMap;

public class Parser {
	public static boolean inFunction = false;
  public final static boolean DISTRIBUTED_SYNTAX_AVAILABLE = true;
  
	/**
	 * Starts on the statement's first token and ends on its '.', or on '?' for a query. For
	 * example "a(?x) :- b(?x), !c(?x)." gives an ImplStmt with head a(?x) and body [b(?x),
	 * !c(?x)], while "a(?x)?" gives a QueryStmt. Input ending before the terminator throws
	 * ParseException.
	 */
	public static Statement ParseStatement(Tokenizer tok)
	throws ParseException {
		Predicate head;
		ArrayList<Predicate> body = new ArrayList<Predicate>();
		boolean keepGoing = true;

    // ParsePredicate returns nested predicates first and the outer one last; only the outer one is
    // kept as the head.
    ArrayList<Predicate> parsed = ParsePredicate(tok);
    head = parsed.get(parsed.size() - 1);
		// Steps off the head's closing ')' onto the token that decides the statement kind.
		if (!tok.advance())
			throw new ParseException(
					"Encountered end of input when parsing a statement", tok);
		if (tok.curToken() == Token.END_STMT)
			return new FactStmt(head);
		else if (tok.curToken() == Token.QUESTION)
			return new QueryStmt(head);
		else if (tok.curToken() != Token.IMPLICATION)
			throw new ParseException("Expected a ':-', '?' or '.' but found '"
					+ tok.curVal() + "'", tok);
		// Moves past ':-' so the loop starts on the first body predicate.
		if (!tok.advance())
			throw new ParseException(
					"Encountered end of input when parsing a statement", tok);

		while (keepGoing) {
			// Nested predicates of each body entry are kept as well, ahead of the entry itself, so
			// the body is one flat list.
			for (Predicate p : ParsePredicate(tok)) {
				body.add(p);
			}
			if (!tok.advance())
				throw new ParseException(
						"Encountered end of input when parsing a statement, expected '.' or ','",
						tok);
			if (tok.curToken() == Token.END_STMT) {
				keepGoing = false;
				break;
			} else if (tok.curToken() != Token.SEPARATOR) {
				throw new ParseException("Expected a '.'or ',' but found '"
						+ tok.curVal() + "'", tok);
			} else if (!tok.advance()) {
				throw new ParseException(
						"Encountered end of input when parsing a statement",
						tok);
			}
		}
		return new ImplStmt(head, body);
	}

	/**
	 * Returns every predicate parsed, innermost first and the requested one last. For "f(g(?a),
	 * ?b)" the list is [g(?a), f(?a, ?b)], because g's arguments are spliced into f's. The
	 * tokenizer must be on the predicate's first token and is left on its ')'.
	 */
	public static ArrayList<Predicate> ParsePredicate(Tokenizer tok)
			throws ParseException {
		ArrayList<Predicate> result = new ArrayList<Predicate>();
		String pName = "";
		Variable remote = null;
		Variable owner = null;
		// Maps each argument's text to the object built for it, so a repeated argument within one
		// predicate, as in "p(?x, ?x)", reuses a single Variable or Constant.
		HashMap<String, Variable> variableMap = new HashMap<String, Variable>();
		ArrayList<Variable> variableList = new ArrayList<Variable>();
		boolean function = false;
		boolean keepGoing = true;
		boolean negated = false;
		boolean isReductionFunction = false;

		// Each '!' flips the flag, so "!!p(?x)" parses as not negated.
		while (tok.curToken() == Token.NEGATE) {
			negated = !negated;
			if (!tok.advance())
				throw new ParseException(
						"Encountered end of input when parsing a predecate", tok);
		}

		if (tok.curToken() == Token.NAME)
			pName = tok.curVal();
		else if (tok.curToken() == Token.REDUCTION_FUNCTION) {
			pName = tok.curVal();
			function = true;
			isReductionFunction = true;
		} else if (tok.curToken() == Token.FUNCTION) {
			pName = tok.curVal();
			function = true;
		} else if (tok.curToken() == Token.LEFTREM
				|| tok.curToken() == Token.LEFT_PAREN
				|| tok.curToken() == Token.LEFTCURL)
			pName = "";
		else
			throw new ParseException(
					"Expected a '!', '[', '(', '{' or a name but found: '"
							+ tok.curVal() + "'", tok);

		// A named predicate must be followed by '[', '(' or '{'. A nameless one is already on that
		// token, and its empty name later marks a triple.
		if (!pName.equals("")) {
			if (!tok.advance())
				throw new ParseException(
						"Encountered end of input when parsing a predecate",
						tok);

			if (tok.curToken() != Token.LEFTREM
					&& tok.curToken() != Token.LEFT_PAREN
					&& tok.curToken() != Token.LEFTCURL)
				throw new ParseException(
						"Expected a  '[' or '(' or '{' but found: '"
								+ tok.curVal() + "'", tok);
		}

		// Each pass handles one '[...]' or '{...}' annotation and then advances. Annotations may
		// repeat in any order before '(', and a later one replaces an earlier one of the same
		// kind. The argument branch always returns, so the loop ends only when input runs out.
		do {
			if (tok.curToken() == Token.LEFTREM|| tok.curToken() == Token.LEFTCURL) {
        if (tok.curToken() == Token.LEFTREM) {
          if (!tok.advance())
            throw new ParseException(
                "Encountered end of input when parsing a predecate", tok);
    
          // The remote may be a variable or any constant kind; a THIS token becomes a Constant
          // built with the flag true.
          if (tok.curToken() == Token.VARIABLE)
            remote = new Variable(tok.curVal());
          else if (tok.curToken() == Token.STRING_CONSTANT)
            remote = Constant.StringConstant(tok.curVal());
          else if (tok.curToken() == Token.NUMBER_CONSTANT)
            remote = Constant.NumberConstant(tok.curVal());          
          else if (tok.curToken() == Token.CONSTANT)
            remote = new Constant(tok.curVal());
          else if (tok.curToken() == Token.THIS)
            remote = new Constant(tok.curVal(), true);
          else
            throw new ParseException("Expected a variable but found: '"
                + tok.curVal() + "'", tok);
    
          if (!tok.advance())
            throw new ParseException(
                "Encountered end of input when parsing a predecate", tok);
    
          if (tok.curToken() != Token.RIGHTREM)
            throw new ParseException("Expected a ']' but found: '"
                + tok.curVal() + "'", tok);
        } else {
          if (!tok.advance())
            throw new ParseException(
                "Encountered end of input when parsing a predecate", tok);
  
          // Accepts the same kinds as the remote and stores the result as the owner for the
          // '{...}' form.
          if (tok.curToken() == Token.VARIABLE)
            owner = new Variable(tok.curVal());
          else if (tok.curToken() == Token.STRING_CONSTANT)
            owner = Constant.StringConstant(tok.curVal());
          else if (tok.curToken() == Token.NUMBER_CONSTANT)
            owner = Constant.NumberConstant(tok.curVal());          
          else if (tok.curToken() == Token.CONSTANT)
            owner = new Constant(tok.curVal());
          else if (tok.curToken() == Token.THIS)
            owner = new Constant(tok.curVal(), true);
          else
            throw new ParseException("Expected a variable but found: '"
                + tok.curVal() + "'", tok);
  
          if (!tok.advance())
            throw new ParseException(
                "Encountered end of input when parsing a predecate", tok);
  
          if (tok.curToken() != Token.RIGHTCURL)
            throw new ParseException("Expected a '}' but found: '"
                + tok.curVal() + "'", tok);
        }
			} else if (tok.curToken() == Token.LEFT_PAREN) {

				// Only the argument right after '(' may be followed by the type operator.
				boolean firstIter = true;

				while (keepGoing) {
					if (!tok.advance())
						throw new ParseException( "Encountered end of input when parsing a predecate", tok);

					if (tok.curToken() == Token.VARIABLE
							|| tok.curToken() == Token.STRING_CONSTANT
							|| tok.curToken() == Token.NUMBER_CONSTANT
							|| tok.curToken() == Token.CONSTANT
							|| tok.curToken() == Token.THIS
							|| tok.curToken() == Token.NC) {
						Variable current;

						if (variableMap.containsKey(tok.curVal())) {
							current = variableMap.get(tok.curVal());
						} else {
						  if (Token.STRING_CONSTANT == tok.curToken())
                current = Constant.StringConstant(tok.curVal());							
						  else if (tok.curToken() == Token.NUMBER_CONSTANT) {
                current = Constant.NumberConstant(tok.curVal());
						  }
							else if (Token.CONSTANT == tok.curToken())
								current = new Constant(tok.curVal());
							else if (Token.THIS == tok.curToken())
								current = new Constant(tok.curVal(), true);
							else
								current = new Variable(tok.curVal());
							
							variableMap.put(tok.curVal(), current);
						}

						variableList.add(current);
					} else if (tok.curToken() == Token.NAME) {
						String value = tok.curVal();

						// The directly nested predicate comes last, after those nested in it.
						ArrayList<Predicate> nested = ParsePredicate(tok);
						Predicate p = nested.get(nested.size() - 1);
						// Any nested predicate marks the enclosing one as a reduction function,
						// which affects only the FunctionPredicate built below.
						isReductionFunction = true;

						// The nested predicate's arguments become arguments of this one, in order;
						// after the loop the nested name maps to its last argument.
						for (Variable v : p.variables()) {
							variableMap.put(value, v);
							variableList.add(v);
						}

						result.addAll(nested);
					} else {
						throw new ParseException("arfExpected a variable but found '" + tok.curVal() + "'",
								tok);
					}

					if (!tok.advance())
						throw new ParseException( "Encountered end of input when parsing a predecate", tok);

					if (tok.curToken() == Token.RIGHT_PAREN) {
						keepGoing = false;
					}

					else if (tok.curToken() == Token.TYPEOP && firstIter
							&& pName.equals("")) {
						// For a nameless form such as "(?x TYPEOP T)", the first argument is the
						// typed term and the term after the operator is its type; the type accepts
						// the same kinds as an argument.
						Variable var = variableList.get(0);
						Variable type = null;

						if (!tok.advance())
							throw new ParseException(
									"Encountered end of input when parsing a type predecate",
									tok);

						if (tok.curToken() == Token.VARIABLE)
							type = new Variable(tok.curVal());
						else if (tok.curToken() == Token.STRING_CONSTANT)
							type = Constant.StringConstant(tok.curVal());
						else if (tok.curToken() == Token.NUMBER_CONSTANT)
							type = Constant.NumberConstant(tok.curVal());
						else if (tok.curToken() == Token.CONSTANT)
							type = new Constant(tok.curVal());
						else if (tok.curToken() == Token.THIS)
							type = new Constant(tok.curVal(), true);
						else if (tok.curToken() == Token.NC)
							type = new Variable(tok.curVal());
						else
							throw new ParseException(
									"Expected a variable or constant but found '"
											+ tok.curVal() + "'", tok);

						if (!tok.advance())
							throw new ParseException(
									"Encountered end of input when parsing a type predecate",
									tok);

						if (tok.curToken() != Token.RIGHT_PAREN)
							throw new ParseException(
									"Expected a ')' but found '" + tok.curVal()
											+ "'", tok);

						// The type form ends at its ')' and returns at once, carrying the
						// annotations and negation read earlier.
						result.add(new TypePredicate(var, type, remote, owner,
								negated).asIntensional());
						return result;
					} else if (tok.curToken() != Token.SEPARATOR) {
						throw new ParseException("Expected a ',' or ')' but found '"
								+ tok.curVal() + "'", tok);
					}

					firstIter = false;
				}

				// Function and reduction-function names become FunctionPredicates built from name
				// and arguments. Any other name, or none, becomes a plain Predicate with its
				// annotations and negation.
				if (function) {
					result.add(new FunctionPredicate(pName, variableList, false,
							isReductionFunction));
					return result;
				} else {
					result.add(new Predicate(pName, remote, owner, variableList, negated));
					return result;
				}
			}

			else
				throw new ParseException(
						"Expected a '(' but found '" + tok.curVal() + "'", tok);

		} while (tok.advance());

		// Reached only when input ends right after a '[...]' or '{...}' annotation.
		throw new ParseException(
				"Encountered end of input when parsing a predecate", tok);
	}

	public static void main(String[] args) throws QueryException {
		// Demo that parses a rule whose body is a nameless triple, runs its semantic check and
		// prints the statement's kind and text.
		final String query = "Name(?s):-(?s, \'<http://prpl.example/#name>\', 5 ).";
		Tokenizer tok = new Tokenizer(query);

		// Loads the first token as current, which ParseStatement requires.
		tok.advance();
		Statement s = ParseStatement(tok);
		s.check();
		System.out.println(s.getClass().getSimpleName() + ": " + s);
	}
}
