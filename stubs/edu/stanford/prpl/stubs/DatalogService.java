package edu.stanford.prpl.stubs;

import com.sun.net.httpserver.HttpExchange;

import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.TypeValuePairUtil;
import edu.stanford.prpl.common.util.URLUtils;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory;
import edu.stanford.prpl.impl.datalog.server.RemoteConnectionManager;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.jena.rdf.model.RDFNode;

/**
 * Part of the PCB stand-in: the Datalog requests of the PRPL_X protocol (one-shot and standing
 * queries, their kill and reconnect), and the stand-in for the Socialite engine, which cannot be
 * had: a Socialite query is evaluated as Datalog and its rows written as IRow objects, then END.
 */
public class DatalogService {

	static final Set<String> PROTOCOLS = new HashSet<String>(Arrays.asList("PRPL_X_REQUEST_DATALOG_QUERY",
			"PRPL_X_REQUEST_SOCIALITE_QUERY", "PRPL_X_KILL_STANDING_QUERY", "PRPL_X_RECONNECT_STANDING_QUERY",
			"PRPL_X_REQUEST_DATALOG_STANDING_QUERY", "PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY",
			"PRPL_X_REQUEST_REMOTE_QUERY_RESPONSE", "PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY_REPLY"));

	/** what other PCBs posted in reply to remote queries, by query id */
	private final Map<String, List<Object>> replies = new ConcurrentHashMap<String, List<Object>>();

	/** how often a standing query looks for new solutions, and after how long idle it says %TTL% */
	static final long POLL_MILLIS = 300, TTL_MILLIS = 2000;

	private final PCBStub pcb;

	private final Map<String, Standing> standing = new ConcurrentHashMap<String, Standing>();

	private static class Standing {
		String id;
		String user;
		DatalogEvaluator program;
		Set<String> sent = new HashSet<String>();
		volatile PrPlObjectStreamFactory.PrPlObjectSender out;
		volatile boolean done;
	}

	DatalogService(PCBStub pcb) {
		this.pcb = pcb;
	}

	/**
	 * @return the ID=|...| of a query
	 */
	static String idOf(String query) {
		int start = query.indexOf("ID=|") + 4;
		return start < 4 ? null : query.substring(start, query.indexOf('|', start));
	}

	/**
	 * @return the objects posted in reply to the remote query id, null while none came
	 */
	public List<Object> reply(String id) {
		return replies.get(id);
	}

	void serve(String protocol, HttpExchange exchange) throws Exception {
		String params = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("PRPL_X_REQUEST_PARAMS")), "UTF-8");
		String user;
		try {
			String auth = exchange.getRequestHeaders().getFirst("PRPL_X_REQUEST_AUTHORIZATION");
			user = pcb.checkTicket(auth == null ? null : new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8));
		} catch (Exception e) {
			exchange.getResponseHeaders().set("PRPL_X_RESPONSE_HEADER", "CODE:0:MESSAGE:" + e.getMessage());
			StubHttpServer.reply(exchange, 403, "text/plain", (e.getMessage() + "\n").getBytes());
			return;
		}
		if (protocol.endsWith("_REPLY") || protocol.endsWith("_RESPONSE")) {
			List<Object> posted = new ArrayList<Object>();
			PrPlObjectStreamFactory.PrPlObjectReceiver in = PrPlObjectStreamFactory.xstreamReceiverNew(exchange.getRequestBody());
			try {
				for (Object o = in.read(); !RemoteConnectionManager.DONE_TOK.equals(o) && !"END".equals(o); o = in.read())
					posted.add(o);
			} catch (IOException endOfStream) {
			}
			replies.put(params, posted);
			StubHttpServer.reply(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		exchange.getRequestBody().readAllBytes();
		if (protocol.equals("PRPL_X_REQUEST_DATALOG_STANDING_QUERY") || protocol.equals("PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY")) {
			boolean socialite = protocol.contains("SOCIALITE");
			DatalogEvaluator program = new DatalogEvaluator(params);
			List<Object> answer = new ArrayList<Object>();
			for (Map<String, String[]> solution : evaluate(program, user))
				answer.add(socialite ? row(solution, program) : solution);
			answer.add(socialite ? "END" : RemoteConnectionManager.DONE_TOK);
			post(user, socialite ? "PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY_REPLY" : "PRPL_X_REQUEST_REMOTE_QUERY_RESPONSE",
					idOf(params), answer);
			StubHttpServer.reply(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		if ("PRPL_X_KILL_STANDING_QUERY".equals(protocol)) {
			Standing s = standing.get(String.valueOf(idOf(params)));
			if (s != null)
				s.done = true;
			StubHttpServer.reply(exchange, s == null ? 404 : 200, "text/plain", new byte[0]);
			return;
		}
		Standing resumed = "PRPL_X_RECONNECT_STANDING_QUERY".equals(protocol) ? standing.get(params) : null;
		if ("PRPL_X_RECONNECT_STANDING_QUERY".equals(protocol) && resumed == null) {
			StubHttpServer.reply(exchange, 404, "text/plain", ("No standing query " + params + "\n").getBytes());
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, 0);
		PrPlObjectStreamFactory.PrPlObjectSender out = PrPlObjectStreamFactory.xstreamSenderNew(exchange.getResponseBody());
		try {
			if (resumed != null) {
				resumed.out = out;
				keepSending(resumed, out, false);
				return;
			}
			boolean socialite = "PRPL_X_REQUEST_SOCIALITE_QUERY".equals(protocol);
			DatalogEvaluator program;
			try {
				program = new DatalogEvaluator(params);
			} catch (Exception e) {
				out.send("%ERROR% " + e.getMessage());
				return;
			}
			if (!socialite && params.contains("KEEPOPEN=true") && idOf(params) != null) {
				Standing s = new Standing();
				s.id = idOf(params);
				s.user = user;
				s.program = program;
				s.out = out;
				standing.put(s.id, s);
				keepSending(s, out, true);
				return;
			}
			List<Map<String, String[]>> solutions;
			try {
				solutions = evaluate(program, user);
			} catch (Exception e) {
				out.send("%ERROR% " + e.getMessage());
				return;
			}
			for (Map<String, String[]> solution : solutions)
				out.send(socialite ? row(solution, program) : solution);
			out.send(socialite ? "END" : RemoteConnectionManager.DONE_TOK);
		} finally {
			out.close();
		}
	}

	/**
	 * Sends the solutions not sent yet, %STABLE% after the first ones, %TTL% while idle, until the
	 * query is killed (then %DONE%) or its stream is taken over by a reconnect.
	 */
	private void keepSending(Standing s, PrPlObjectStreamFactory.PrPlObjectSender out, boolean first) throws Exception {
		long lastSent = System.currentTimeMillis();
		while (!s.done && s.out == out) {
			List<Map<String, String[]>> fresh = new ArrayList<Map<String, String[]>>();
			for (Map<String, String[]> solution : evaluate(s.program, s.user))
				if (s.sent.add(key(solution)))
					fresh.add(solution);
			for (Map<String, String[]> solution : fresh)
				out.send(solution);
			if (first) {
				out.send(RemoteConnectionManager.STABLE_TOK);
				first = false;
			} else if (fresh.isEmpty() && System.currentTimeMillis() - lastSent > TTL_MILLIS) {
				out.send(RemoteConnectionManager.KEEP_TOK);
			} else if (fresh.isEmpty()) {
				Thread.sleep(POLL_MILLIS);
				continue;
			}
			lastSent = System.currentTimeMillis();
		}
		if (s.done && s.out == out) {
			standing.remove(s.id);
			out.send(RemoteConnectionManager.DONE_TOK);
		}
	}

	static String key(Map<String, String[]> solution) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(solution).entrySet())
			sb.append(e.getKey()).append('=').append(Arrays.toString(e.getValue())).append(';');
		return sb.toString();
	}

	/**
	 * @return each solution as a map of variable to type/value pair
	 */
	List<Map<String, String[]>> evaluate(DatalogEvaluator program, final String user) throws Exception {
		List<Map<String, String[]>> solutions = new ArrayList<Map<String, String[]>>();
		synchronized (pcb) {
			List<List<RDFNode>> tuples = program.evaluate(pcb.visibleTo(user), pcb.ownerURI,
					(identityURI, text, predicate, arity) -> remoteTuples(identityURI, text, predicate, arity, user));
			for (Map<String, RDFNode> solution : program.solutions(tuples)) {
				Map<String, String[]> encoded = new HashMap<String, String[]>();
				for (Map.Entry<String, RDFNode> e : solution.entrySet())
					encoded.put(e.getKey(), pcb.pair(e.getValue()));
				solutions.add(encoded);
			}
		}
		return solutions;
	}

	/**
	 * A Socialite row: the query's columns in order, as plain Java values.
	 */
	private static StubRow row(Map<String, String[]> solution, DatalogEvaluator program) {
		List<StubRow.Value> columns = new ArrayList<StubRow.Value>();
		for (edu.stanford.prpl.impl.datalog.parser.Variable v : program.queryHead().variables()) {
			String[] pair = solution.get(v.unadornedString());
			Object value = pair == null ? v.name() : pair[0].startsWith("prpl-") ? pair[1]
					: "calendar".equals(pair[0]) ? Long.valueOf(pair[1]) : TypeValuePairUtil.fromTypeValuePair(pair, null);
			columns.add(new StubRow.Value(value));
		}
		return new StubRow(columns.toArray(new StubRow.Value[0]));
	}

	/**
	 * Posts the answer to the remote query id to the PCB of user, as a PCB-to-PCB client does.
	 */
	private void post(String user, String protocol, String id, List<Object> answer) throws Exception {
		HttpURLConnection conn = URLUtils.getHttpURLConnection(
				PCBStub.pcbURL(edu.stanford.prpl.common.util.URIUtils.getIdentityURI(user)), pcb.owner, "pcb");
		conn.addRequestProperty("PRPL_X_REQUEST_PROTOCOL", protocol);
		conn.addRequestProperty("PRPL_X_REQUEST_PARAMS", URLEncoder.encode(id, "UTF-8"));
		conn.addRequestProperty("PRPL_X_REQUEST_AUTHORIZATION", StringUtils.encodeBase64(pcb.issue("PRPL-ST-" + UUID.randomUUID(), pcb.owner).toString()));
		PrPlObjectStreamFactory.PrPlObjectSender out = PrPlObjectStreamFactory.xstreamSenderNew(conn.getOutputStream());
		for (Object o : answer)
			out.send(o);
		out.close();
		conn.getResponseCode();
	}

	/**
	 * Asks the PCB of identityURI, for the same user and with a ticket this PCB signs, for the
	 * tuples of predicate under the rules of program.
	 */
	private List<List<RDFNode>> remoteTuples(String identityURI, String program, String predicate, int arity, String user)
			throws Exception {
		List<List<RDFNode>> tuples = new ArrayList<List<RDFNode>>();
		URL url = PRPLDirectoryEntryCache.getInstance().getPcbURL(identityURI);
		if (url == null)
			return tuples;
		StringBuilder query = new StringBuilder(program.replace("KEEPOPEN=true", "")).append('\n').append(predicate).append('(');
		for (int i = 0; i < arity; i++)
			query.append(i > 0 ? ", " : "").append("?a").append(i);
		query.append(")?\n");
		HttpURLConnection conn = URLUtils.getHttpURLConnection(url, pcb.owner, "pcb");
		conn.addRequestProperty("PRPL_X_REQUEST_PROTOCOL", "PRPL_X_REQUEST_DATALOG_QUERY");
		conn.addRequestProperty("PRPL_X_REQUEST_PARAMS", URLEncoder.encode(query.toString(), "UTF-8"));
		conn.addRequestProperty("PRPL_X_REQUEST_AUTHORIZATION", StringUtils.encodeBase64(pcb.issue("PRPL-ST-" + UUID.randomUUID(), user).toString()));
		PrPlObjectStreamFactory.PrPlObjectReceiver in = PrPlObjectStreamFactory.xstreamReceiverNew(conn.getInputStream());
		try {
			for (Object o = in.read(); !RemoteConnectionManager.DONE_TOK.equals(o); o = in.read()) {
				if (o instanceof String)
					throw new IOException("PCB of " + identityURI + ": " + o);
				Map<?, ?> solution = (Map<?, ?>) o;
				List<RDFNode> tuple = new ArrayList<RDFNode>();
				for (int i = 0; i < arity; i++)
					tuple.add(pcb.node(null, PCBStub.pair(solution.get("a" + i))));
				tuples.add(tuple);
			}
		} finally {
			in.close();
		}
		return tuples;
	}
}
