package edu.stanford.prpl.stubs;

import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.datalog.QueryException;
import edu.stanford.prpl.impl.datalog.parser.Constant;
import edu.stanford.prpl.impl.datalog.parser.FactStmt;
import edu.stanford.prpl.impl.datalog.parser.FunctionPredicate;
import edu.stanford.prpl.impl.datalog.parser.ImplStmt;
import edu.stanford.prpl.impl.datalog.parser.Parser;
import edu.stanford.prpl.impl.datalog.parser.Predicate;
import edu.stanford.prpl.impl.datalog.parser.QueryStmt;
import edu.stanford.prpl.impl.datalog.parser.Statement;
import edu.stanford.prpl.impl.datalog.parser.Tokenizer;
import edu.stanford.prpl.impl.datalog.parser.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;

/**
 * Part of the PCB stand-in: evaluates a Datalog program, parsed with the project's own Tokenizer
 * and Parser, over the triples a caller may see. Facts and rules are evaluated bottom-up, rules
 * that refer to themselves until nothing new is found, negated predicates after the predicates
 * they negate. A predicate located at another identity ([?who] or {?who}) is asked of that
 * identity's PCB. The last query statement gives the answer.
 */
public class DatalogEvaluator {

	/** Asks the PCB of an identity for the tuples of a predicate. */
	public interface Remote {
		List<List<RDFNode>> tuples(String identityURI, String program, String predicate, int arity) throws Exception;
	}

	private final String text;
	private final List<Statement> statements = new ArrayList<Statement>();
	private final QueryStmt query;

	public DatalogEvaluator(String text) throws QueryException {
		this.text = text;
		Tokenizer tok = new Tokenizer(text);
		QueryStmt last = null;
		while (tok.advance()) {
			Statement s = Parser.ParseStatement(tok);
			s.check();
			for (Predicate p : bodyOf(s))
				if (p instanceof FunctionPredicate)
					throw new QueryException("Functions are not supported: " + p.name());
			statements.add(s);
			if (s instanceof QueryStmt)
				last = (QueryStmt) s;
		}
		if (last == null)
			throw new QueryException("The program holds no query statement");
		query = last;
	}

	public Predicate queryHead() {
		return query.head();
	}

	private static List<Predicate> bodyOf(Statement s) {
		return s instanceof ImplStmt ? ((ImplStmt) s).body() : new ArrayList<Predicate>();
	}

	// --------------------------------------------------------------------------------------------
	// One evaluation
	// --------------------------------------------------------------------------------------------

	private Model model;
	private RDFNode owner;
	private Remote remote;
	private Map<String, Set<List<RDFNode>>> relations;

	/**
	 * @param model the triples the caller may see
	 * @param ownerURI the identity the constant owner stands for
	 * @return the tuples of the query predicate that match its arguments
	 */
	public synchronized List<List<RDFNode>> evaluate(Model model, String ownerURI, Remote remote) throws Exception {
		this.model = model;
		this.owner = model.createResource(ownerURI);
		this.remote = remote;
		this.relations = new HashMap<String, Set<List<RDFNode>>>();

		Set<String> needed = new HashSet<String>();
		collect(query.head().name(), needed);
		List<Statement> rules = new ArrayList<Statement>();
		for (Statement s : statements)
			if (!(s instanceof QueryStmt) && needed.contains(s.head().name()))
				rules.add(s);
		Map<String, Integer> strata = strata(rules);
		int top = 0;
		for (int stratum : strata.values())
			top = Math.max(top, stratum);
		for (int stratum = 0; stratum <= top; stratum++) {
			boolean changed = true;
			while (changed) {
				changed = false;
				for (Statement s : rules)
					if (strata.get(s.head().name()) == stratum)
						for (Map<Variable, RDFNode> b : solve(bodyOf(s), new HashMap<Variable, RDFNode>()))
							changed |= relation(s.head().name()).add(instantiate(s.head(), b));
			}
		}
		List<List<RDFNode>> answer = new ArrayList<List<RDFNode>>();
		for (List<RDFNode> tuple : relation(query.head().name()))
			if (unify(query.head(), tuple, new HashMap<Variable, RDFNode>()) != null)
				answer.add(tuple);
		return answer;
	}

	/**
	 * @return each tuple as a map of the query's variable names (without '?') to values
	 */
	public List<Map<String, RDFNode>> solutions(List<List<RDFNode>> tuples) {
		List<Map<String, RDFNode>> solutions = new ArrayList<Map<String, RDFNode>>();
		for (List<RDFNode> tuple : tuples) {
			Map<String, RDFNode> solution = new LinkedHashMap<String, RDFNode>();
			for (int i = 0; i < tuple.size(); i++) {
				Variable v = query.head().variable(i);
				if (v.isVar() && !v.isDontCare())
					solution.put(v.unadornedString(), tuple.get(i));
			}
			solutions.add(solution);
		}
		return solutions;
	}

	private void collect(String name, Set<String> needed) {
		if (!needed.add(name))
			return;
		for (Statement s : statements)
			if (!(s instanceof QueryStmt) && s.head().name().equals(name))
				for (Predicate p : bodyOf(s))
					if (!p.isTriple() && location(p) == null)
						collect(p.name(), needed);
	}

	/**
	 * A predicate's stratum is above those it negates and not below those it uses.
	 */
	private Map<String, Integer> strata(List<Statement> rules) throws QueryException {
		Map<String, Integer> strata = new HashMap<String, Integer>();
		for (Statement s : rules)
			strata.put(s.head().name(), 0);
		for (int round = 0; round <= rules.size() + 1; round++) {
			boolean changed = false;
			for (Statement s : rules)
				for (Predicate p : bodyOf(s)) {
					Integer dep = strata.get(p.name());
					if (dep == null || p.isTriple() || location(p) != null)
						continue;
					int min = p.negated() ? dep + 1 : dep;
					if (strata.get(s.head().name()) < min) {
						strata.put(s.head().name(), min);
						changed = true;
					}
				}
			if (!changed)
				return strata;
		}
		throw new QueryException("A predicate is negated through itself");
	}

	private Set<List<RDFNode>> relation(String name) {
		Set<List<RDFNode>> r = relations.get(name);
		if (r == null)
			relations.put(name, r = new LinkedHashSet<List<RDFNode>>());
		return r;
	}

	private List<RDFNode> instantiate(Predicate head, Map<Variable, RDFNode> binding) {
		List<RDFNode> tuple = new ArrayList<RDFNode>();
		for (Variable v : head.variables())
			tuple.add(v.isVar() ? binding.get(v) : node((Constant) v));
		return tuple;
	}

	private static Variable location(Predicate p) {
		return p.remote() != null ? p.remote() : p.to();
	}

	/**
	 * All bindings that satisfy the body. A predicate waits until its location is bound, and a
	 * negated one until the others that can run have run.
	 */
	private List<Map<Variable, RDFNode>> solve(List<Predicate> body, Map<Variable, RDFNode> binding) throws Exception {
		List<Map<Variable, RDFNode>> results = new ArrayList<Map<Variable, RDFNode>>();
		if (body.isEmpty()) {
			results.add(binding);
			return results;
		}
		Predicate next = body.get(0);
		for (Predicate p : body)
			if (!p.negated() && (location(p) == null || !location(p).isVar() || binding.containsKey(location(p)))) {
				next = p;
				break;
			}
		List<Predicate> rest = new ArrayList<Predicate>(body);
		rest.remove(next);
		List<List<RDFNode>> candidates = tuples(next, binding);
		if (next.negated()) {
			for (List<RDFNode> tuple : candidates)
				if (unify(next, tuple, binding) != null)
					return results;
			return solve(rest, binding);
		}
		for (List<RDFNode> tuple : candidates) {
			Map<Variable, RDFNode> extended = unify(next, tuple, binding);
			if (extended != null)
				results.addAll(solve(rest, extended));
		}
		return results;
	}

	private List<List<RDFNode>> tuples(Predicate p, Map<Variable, RDFNode> binding) throws Exception {
		Variable at = location(p);
		if (at != null) {
			RDFNode who = at.isVar() ? binding.get(at) : node((Constant) at);
			if (who == null || !who.isURIResource())
				return new ArrayList<List<RDFNode>>();
			if (!who.equals(owner))
				return remote.tuples(who.asResource().getURI(), text, p.name(), p.numVariables());
		}
		if (!p.isTriple())
			return new ArrayList<List<RDFNode>>(relation(p.name()));
		RDFNode[] bound = new RDFNode[3];
		for (int i = 0; i < 3; i++) {
			Variable v = p.variable(i);
			bound[i] = v.isVar() ? binding.get(v) : node((Constant) v);
		}
		List<List<RDFNode>> matches = new ArrayList<List<RDFNode>>();
		if ((bound[0] != null && !bound[0].isResource()) || (bound[1] != null && !bound[1].isURIResource()))
			return matches;
		for (org.apache.jena.rdf.model.Statement s : model.listStatements((Resource) bound[0],
				bound[1] == null ? null : model.createProperty(bound[1].asResource().getURI()), bound[2]).toList()) {
			List<RDFNode> tuple = new ArrayList<RDFNode>();
			tuple.add(s.getSubject());
			tuple.add(s.getPredicate());
			tuple.add(s.getObject());
			matches.add(tuple);
		}
		return matches;
	}

	/**
	 * @return the binding extended by the tuple, or null when they disagree
	 */
	private Map<Variable, RDFNode> unify(Predicate p, List<RDFNode> tuple, Map<Variable, RDFNode> binding) {
		if (tuple.size() != p.numVariables())
			return null;
		Map<Variable, RDFNode> extended = new HashMap<Variable, RDFNode>(binding);
		for (int i = 0; i < tuple.size(); i++) {
			Variable v = p.variable(i);
			RDFNode value = tuple.get(i);
			if (!v.isVar()) {
				if (!sameValue(node((Constant) v), value))
					return null;
			} else if (!v.isDontCare()) {
				RDFNode old = extended.get(v);
				if (old == null)
					extended.put(v, value);
				else if (!sameValue(old, value))
					return null;
			}
		}
		return extended;
	}

	private static boolean sameValue(RDFNode a, RDFNode b) {
		if (a.equals(b))
			return true;
		return a.isLiteral() && b.isLiteral() && a.asLiteral().getLexicalForm().equals(b.asLiteral().getLexicalForm());
	}

	/**
	 * '&lt;uri&gt;' is a URI, "text" a string, a number a number, owner the PCB's owner; other
	 * text is a PRPL URI when it is one, else a string.
	 */
	private RDFNode node(Constant c) {
		String text = c.name();
		if (c.isOwner())
			return owner;
		if (text.startsWith("<") && text.endsWith(">"))
			return model.createResource(text.substring(1, text.length() - 1));
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
			return model.createLiteral(text.substring(1, text.length() - 1));
		try {
			return text.contains(".") ? model.createTypedLiteral(Double.valueOf(text)) : model.createTypedLiteral(Integer.valueOf(text));
		} catch (NumberFormatException notANumber) {
			return URIUtils.isPRPLURI(text) ? model.createResource(text) : model.createLiteral(text);
		}
	}

}
