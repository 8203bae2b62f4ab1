/*
 * Checks two steps of the remote Datalog path. The first test shows that QueryBuilder keeps only
 * statements that parse. The second shows that solutions and control tokens written by an XStream
 * sender into a pipe come out of RemoteQueryResultIterator in the order sent. It sends in two
 * batches and reads between them, so the stable, keep and done tokens are each observed on their
 * own.
 */
package edu.stanford.prpl.impl.datalog.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.QueryResultIterator.HasNext;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.TypeValuePairUtil;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.datalog.QueryBuilder;
import edu.stanford.prpl.impl.datalog.QueryException;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteQueryResultIteratorTest {

	@BeforeClass
	public static void loadSettings() throws Exception {
		PRPLProperties.loadProperties("prpl.properties");
	}

	@Test
	public void queryBuilderKeepsCheckedStatements() throws Exception {
		QueryBuilder qb = new QueryBuilder();
		qb.stmtAdd("Knows(?a, ?b)?");
		qb.stmtAdd("Knows(?a, ?b) :- (?a, '<http://prpl.stanford.edu/#knows>', ?b).");
		// Each accepted statement is kept in the order added, with a trailing newline.
		assertEquals("Knows(?a, ?b)?\nKnows(?a, ?b) :- (?a, '<http://prpl.stanford.edu/#knows>', ?b).\n", qb.toString());
		try {
			// A statement that does not parse is rejected with QueryException.
			qb.stmtAdd("Knows(?a :- q.");
			fail("broken statement added");
		} catch (QueryException expected) {
		}
		// Still two lines, so the rejected statement left no partial text behind.
		assertEquals(2, qb.toString().split("\n").length);
	}

	@Test
	public void solutionsAndTokensTravelThroughTheStream() throws Exception {
		// Sender and iterator run on this one thread, so the 64 KiB pipe buffer must hold
		// everything sent before it is read, or the writes would block.
		PipedInputStream in = new PipedInputStream(1 << 16);
		PipedOutputStream out = new PipedOutputStream(in);
		PrPlObjectStreamFactory.PrPlObjectSender sender = PrPlObjectStreamFactory.xstreamSenderNew(out);
		QueryResultIterator it = new RemoteQueryResultIterator(PrPlObjectStreamFactory.xstreamReceiverNew(in), false, null);

		sender.send(solution("prpl://resource/alice#r1", 3));
		List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
		more.add(solution("prpl://resource/alice#r2", 4));
		// A whole list of solutions goes as one object; the asserts below show that the iterator
		// hands out its entries one by one.
		sender.send(more);
		sender.send(RemoteConnectionManager.STABLE_TOK);

		// Peeking here does not consume the solution, because next() still returns it.
		assertEquals(HasNext.TUPLE, it.hasNextType());
		QueryResultIterator.Solution first = it.next();
		// A resource type/value pair comes back as a Resource with its URI, and an integer pair as
		// an Integer.
		assertEquals("prpl://resource/alice#r1", first.getResource("r").getURI());
		assertEquals(Integer.valueOf(3), first.get("n"));
		assertTrue(it.next().get("r") instanceof Resource);
		// After both solutions, the stable token is reported as STABLE rather than skipped.
		assertEquals(HasNext.STABLE, it.hasNextType());

		sender.send(RemoteConnectionManager.KEEP_TOK);
		sender.send(solution("prpl://resource/alice#r3", 5));
		sender.send(RemoteConnectionManager.DONE_TOK);
		// hasNext passes over the keep token, which carries no solution, and finds the solution
		// after it.
		assertTrue(it.hasNext());
		assertEquals(Integer.valueOf(5), it.next().get("n"));
		assertFalse(it.hasNext());
		assertEquals(HasNext.NONE, it.hasNextType());
		assertEquals(null, it.exception());
		// The cast only works because RemoteQueryResultIterator is an
		// InsertableQueryResultIterator; the copy keeps the two result variables, r and n.
		assertEquals(2, new InsertableQueryResultIterator((InsertableQueryResultIterator) it).getResultVars().size());
		sender.close();
	}

	private static Map<String, Object> solution(String resource, int n) {
		Map<String, Object> map = new HashMap<String, Object>();
		// A resource is encoded as a two-element array, type tag first, URI second.
		map.put("r", new String[] { TypeValuePairUtil.PRPL_RESOURCE, resource });
		map.put("n", TypeValuePairUtil.toTypeValuePair(n));
		return map;
	}
}
