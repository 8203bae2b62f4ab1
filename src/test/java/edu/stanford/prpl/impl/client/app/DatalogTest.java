/*
 * Tests datalog queries through the alice client from TwoOwners. It covers recursive rules and
 * negation, parse errors reported through the iterator, and standing KEEPOPEN queries that report
 * new tuples until killed. It also covers resuming a standing query's stream, callbacks from
 * RemoteConnectionManager, socialite rows, and ResourceUtil helpers for common contacts and time
 * ranges. Most tests give their resources a type used by no other test, so each query sees only
 * those, and remove them at the end.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.DatalogCallback;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.QueryResultIterator.HasNext;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.api.socialite.IRow;
import edu.stanford.prpl.app.common.ResourceUtil;
import edu.stanford.prpl.app.common.resource.type.Person;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.datalog.QueryBuilder;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory;
import edu.stanford.prpl.impl.datalog.server.RemoteConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class DatalogTest extends TwoOwners {

	/**
	 * Drains the iterator into the set of one variable's string values, then asserts that no
	 * exception was recorded, so a failed query cannot pass as an empty result.
	 */
	private static Set<String> values(QueryResultIterator it, String var) {
		Set<String> values = new HashSet<String>();
		while (it.hasNext())
			values.add(it.next().getString(var));
		assertEquals(null, it.exception());
		return values;
	}

	@Test
	public void rulesRecursionAndNegation() throws Exception {
		Resource a = alice.createResource(), b = alice.createResource(), c = alice.createResource();
		a.addMetadata(P + "knows", b);
		b.addMetadata(P + "knows", c);
		for (Resource r : new Resource[] { a, b, c })
			r.addType(P + "Node");

		QueryBuilder qb = new QueryBuilder();
		qb.stmtAdd("Reach(?x, ?y) :- (?x, '<" + P + "knows>', ?y).");
		// Reach is the transitive closure of knows. Since a knows b and b knows c, the goal from a
		// returns b through the first rule and c through the second.
		qb.stmtAdd("Reach(?x, ?z) :- Reach(?x, ?y), (?y, '<" + P + "knows>', ?z).");
		qb.stmtAdd("Reach('<" + a.getURI() + ">', ?who)?");
		Set<String> expected = new HashSet<String>();
		Collections.addAll(expected, b.getURI(), c.getURI());
		assertEquals(expected, values(alice.runDatalogQuery(qb.toString()), "who"));

		// Knows holds for any subject with an outgoing knows edge, and Leaf is a Node with none,
		// so of a, b and c only c qualifies.
		String leaves = "Knows(?x) :- (?x, '<" + P + "knows>', _).\n"
				+ "Leaf(?x) :- (?x a '<" + P + "Node>'), !Knows(?x).\n" + "Leaf(?x)?";
		assertEquals(Collections.singleton(c.getURI()), values(alice.runDatalogQuery(leaves), "x"));

		// A syntax error does not throw. The iterator is empty and carries an exception whose
		// message names the line.
		QueryResultIterator broken = alice.runDatalogQuery("Leaf(?x :- .");
		assertFalse(broken.hasNext());
		assertNotNull(broken.exception());
		assertTrue(broken.exception().getMessage().contains("Line 1"));
		for (Resource r : new Resource[] { a, b, c })
			alice.removeResource(r);
	}

	/**
	 * Polls hasNextType every 100 ms until it equals wanted or ten seconds pass, and returns the
	 * last type seen so a failed assertion shows what arrived instead.
	 */
	private static HasNext waitFor(QueryResultIterator it, HasNext wanted) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		HasNext got;
		while ((got = it.hasNextType()) != wanted && System.currentTimeMillis() < end)
			Thread.sleep(100);
		return got;
	}

	@Test
	public void standingQueryReportsNewSolutionsUntilKilled() throws Exception {
		Resource first = alice.createResource();
		first.addType(P + "Tune");
		// KEEPOPEN=true keeps the query running after its first answers, and the random ID gives
		// it an identity that killStandingQuery can later target.
		String query = "# KEEPOPEN=true ID=|" + UUID.randomUUID() + "|\nTune(?t) :- (?t a '<" + P + "Tune>').\nTune(?t)?";
		QueryResultIterator it = alice.runDatalogQuery(query);
		assertEquals(HasNext.TUPLE, it.hasNextType());
		assertEquals(first, it.next().getResource("t"));
		// STABLE follows once the existing solutions are sent; the query stays open for changes.
		assertEquals(HasNext.STABLE, waitFor(it, HasNext.STABLE));

		Resource second = alice.createResource();
		second.addType(P + "Tune");
		// Adding a second Tune produces a new TUPLE on the same open iterator.
		assertEquals(HasNext.TUPLE, waitFor(it, HasNext.TUPLE));
		assertEquals(second, it.next().getResource("t"));

		alice.killStandingQuery(query);
		// After the kill, the iterator ends with NONE.
		assertEquals(HasNext.NONE, waitFor(it, HasNext.NONE));
		alice.removeResource(first);
		alice.removeResource(second);

		// a standing query that the PCB refuses fails at once, not in a reader that waits forever
		PRPLAppClientImpl signedOut = new PRPLAppClientImpl("alice", "alice-secret");
		signedOut.close();
		try {
			signedOut.runDatalogQuery(query);
			fail("a standing query ran after signing out");
		} catch (ClientException expected) {
		}
	}

	@Test
	public void reconnectResumesTheStream() throws Exception {
		String id = UUID.randomUUID().toString();
		String query = "# KEEPOPEN=true ID=|" + id + "|\nR(?t) :- (?t a '<" + P + "Riff>').\nR(?t)?";
		QueryResultIterator it = alice.runDatalogQuery(query);
		assertEquals(HasNext.STABLE, waitFor(it, HasNext.STABLE));
		// reconnectQuery opens a second connection for the same query id, read here as an object
		// stream.
		PrPlObjectStreamFactory.PrPlObjectReceiver resumed = PrPlObjectStreamFactory.xstreamReceiverNew(
				alice.requestHandler.reconnectQuery(alice.getServerURL(), id));
		Resource riff = alice.createResource();
		riff.addType(P + "Riff");
		Object o = resumed.read();
		// KEEP_TOK items carry no solution and are skipped; the first real object must be the new
		// riff's solution map.
		while (RemoteConnectionManager.KEEP_TOK.equals(o))
			o = resumed.read();
		assertEquals(riff.getURI(), ((Object[]) ((Map<?, ?>) o).get("t"))[1]);
		alice.killStandingQuery(query);
		// After the kill, keep-alive tokens are skipped until DONE_TOK ends the stream.
		while (RemoteConnectionManager.KEEP_TOK.equals(o = resumed.read()))
			;
		assertEquals(RemoteConnectionManager.DONE_TOK, o);
		resumed.close();
		alice.removeResource(riff);
	}

	@Test
	public void connectionManagerCallsBack() throws Exception {
		Resource tune = alice.createResource();
		tune.addType(P + "Jingle");
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		String query = "# KEEPOPEN=true ID=|" + UUID.randomUUID() + "|\nJ(?t) :- (?t a '<" + P + "Jingle>').\nJ(?t)?";
		// The manager hands each item to the callback: solution maps first, then STABLE_TOK once
		// existing results are sent, then DONE after the kill.
		RemoteConnectionManager manager = new RemoteConnectionManager(alice.requestHandler, alice.getServerURL());
		manager.runQuery(query, false, new DatalogCallback() {
			public void onResults(Object results) {
				received.add(results);
			}
		}, false);
		long end = System.currentTimeMillis() + 10000;
		while (!received.contains(RemoteConnectionManager.STABLE_TOK) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Only one Jingle exists, so its solution is item 0 and STABLE_TOK is item 1.
		assertEquals(RemoteConnectionManager.STABLE_TOK, received.get(1));
		assertEquals(tune.getURI(), ((Object[]) ((Map<?, ?>) received.get(0)).get("t"))[1]);
		// A separate manager sends the kill, and DONE is checked right after sendKillRequest
		// returns, without polling.
		new RemoteConnectionManager(alice.requestHandler, alice.getServerURL()).sendKillRequest(query);
		assertEquals("DONE", received.get(received.size() - 1));
		alice.removeResource(tune);
	}

	@Test
	public void socialiteRowsOfAQuery() {
		Resource tune = alice.createResource();
		tune.addType(P + "Hymn");
		tune.setName("Amazing");
		// Column order follows the goal's variables: column 0 is ?t and column 1 is ?n.
		Iterator<IRow> rows = alice.runSocialiteQuery("H(?t, ?n) :- (?t a '<" + P + "Hymn>'), (?t, '<" + P + "name>', ?n).\nH(?t, ?n)?")
				.getResultIterator();
		assertTrue(rows.hasNext());
		IRow row = rows.next();
		assertEquals(2, row.getColumnSize());
		assertEquals(tune.getURI(), row.getColumn(0).getValue());
		assertEquals("Amazing", row.getColumn(1).getValue());
		assertFalse(rows.hasNext());
		alice.removeResource(tune);
	}

	@Test
	public void commonContactOfTwoOwnersAndTimeRange() throws Exception {
		Identity bobId = alice.getIdentityByURI("prpl://identity/#bob", true);
		Person eve = new Person(alice.createResource());
		Resource mine = alice.createResource();
		mine.addType(P + "emailHash");
		mine.addMetadata(P + "emailHashValue", "h-eve");
		// Both owners give their Person the same email hash value. Bob then shares his person and
		// hash with alice, which lets findCommonContactsDatalog match them.
		eve.setHashEmailAddress(mine);

		Person bobsEve = new Person(bob.createResource());
		Resource his = bob.createResource();
		his.addType(P + "emailHash");
		his.addMetadata(P + "emailHashValue", "h-eve");
		bobsEve.setHashEmailAddress(his);
		Identity aliceAtBob = bob.getIdentityByKey("alice");
		bobsEve.asResource().shareWith(aliceAtBob);
		his.shareWith(aliceAtBob);

		// The result maps each friend's identity to alice's own Person records found in common,
		// here only eve for bob.
		Map<Identity, List<Person>> common = ResourceUtil.findCommonContactsDatalog(alice);
		assertEquals(1, common.get(bobId).size());
		assertEquals(eve.asResource(), common.get(bobId).get(0).asResource());

		// -1 leaves that end of the range open. The last minute up to now includes both new
		// resources, bob's shared one too, while nothing is older than 1000 ms after the epoch.
		List<Resource> recent = ResourceUtil.getResourcesInTimeRange(alice, System.currentTimeMillis() - 60000, -1);
		assertTrue(recent.contains(his));
		assertTrue(recent.contains(mine));
		assertTrue(ResourceUtil.getResourcesInTimeRange(alice, -1, 1000L).isEmpty());
		for (Resource r : new Resource[] { eve.asResource(), mine })
			alice.removeResource(r);
		for (Resource r : new Resource[] { bobsEve.asResource(), his })
			bob.removeResource(r);
	}
}
