/*
 * Tests exchanges between two owners' PCBs, using the alice and bob clients set up by TwoOwners.
 * Index sharing is covered end to end: resources are shared with the other identity, then pushed,
 * pulled, synced and cleared. SPARQL type queries show which URIs each side can see.
 * InterPCBClientImpl is checked for datalog, SPARQL, closure and blob-ticket calls to the friend's
 * PCB. It is also checked for forwarding remote queries and their answers, which are read back
 * from the PCB objects returned per owner key. Further tests cover a session ticket signed with
 * the wrong key, and the caching client online, after a two-tier login and offline.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.api.socialite.IRow;
import edu.stanford.prpl.api.socialite.SocialiteQuery;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLSecurity;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.client.ClientRequestHandler;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;
import edu.stanford.prpl.impl.client.internal.InterPCBClientImpl;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.BlobTicket;
import edu.stanford.prpl.impl.security.SessionTicket;
import edu.stanford.prpl.stubs.PCBStub;
import edu.stanford.prpl.stubs.StandIns;
import edu.stanford.prpl.stubs.StubRow;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class BetweenPCBsTest extends TwoOwners {

	private static Set<String> found(PRPLAppClientImpl client, String type) {
		Set<String> uris = new HashSet<String>();
		// Collects the URIs of every resource of type prpl:<type> that this client's query
		// returns, so a test can check one URI by membership.
		QueryResultIterator it = client.runQuery("SELECT ?s WHERE { ?s rdf:type prpl:" + type + " }");
		while (it.hasNext())
			uris.add(it.next().getResource("s").getURI());
		return uris;
	}

	/**
	 * Creates a resource of type P + type on the from client and shares it with the identity for
	 * withKey. Resources created without this helper act as unshared controls.
	 */
	private static Resource shared(PRPLAppClientImpl from, String type, String withKey) {
		Resource r = from.createResource();
		r.addType(P + type);
		r.shareWith(from.getIdentityByURI(URIUtils.getIdentityURI(withKey), true));
		return r;
	}

	@Test
	public void indexIsPushedPulledSyncedAndCleared() throws Exception {
		Identity bobId = alice.getIdentityByKey("bob");
		Resource postcard = shared(bob, "Postcard", "alice");
		// Before the pull, alice must not see bob's shared postcard, so the later hit shows it
		// arrived with the pulled index.
		assertFalse(found(alice, "Postcard").contains(postcard.getURI()));
		assertTrue(alice.pullIndexFrom(bobId));
		assertTrue(found(alice, "Postcard").contains(postcard.getURI()));
		// Clearing bob's index at alice removes what was pulled, so the postcard disappears again.
		assertTrue(alice.clearIndexOf(bobId));
		assertFalse(found(alice, "Postcard").contains(postcard.getURI()));

		Resource letter = shared(alice, "Letter", "bob");
		// An unshared resource of the same type checks that a push sends only what is shared with
		// bob.
		Resource secret = alice.createResource();
		secret.addType(P + "Letter");
		assertTrue(alice.pushIndexTo(bobId));
		assertTrue(found(bob, "Letter").contains(letter.getURI()));
		assertFalse(found(bob, "Letter").contains(secret.getURI()));

		Resource note = shared(alice, "Memo", "bob");
		Resource answer = shared(bob, "Memo", "alice");
		// The modified date is read before the sync; the short sleep lets a later timestamp be
		// strictly greater even on a coarse clock.
		long before = alice.getIndexLastModifiedDate();
		Thread.sleep(5);
		// A sync moves data both ways: bob then sees alice's note, and alice sees bob's answer.
		assertTrue(alice.syncIndexWith(bobId));
		assertTrue(found(bob, "Memo").contains(note.getURI()));
		assertTrue(found(alice, "Memo").contains(answer.getURI()));
		assertTrue(alice.getIndexLastModifiedDate() > before);
		// Both sides clear what they received so later tests start without the other's index.
		alice.clearIndexOf(bobId);
		bob.clearIndexOf(bob.getIdentityByKey("alice"));
	}

	@Test
	public void ownResourcesSurviveAnIndexRoundTrip() throws Exception {
		Identity bobId = alice.getIdentityByKey("bob");
		Resource trip = shared(alice, "Trip", "bob");
		assertTrue(alice.pushIndexTo(bobId));
		assertTrue(alice.pullIndexFrom(bobId));
		assertTrue(alice.clearIndexOf(bobId));
		// Alice's own shared resource is still listed as hers after its round trip through bob and
		// the clearing of bob's index.
		assertTrue(alice.getAllResourcesFrom(alice.getOwnerIdentity()).contains(trip));
		bob.clearIndexOf(bob.getIdentityByKey("alice"));
	}

	@Test
	public void pcbToPcbClientAsksTheFriendsPcb() throws Exception {
		Resource card = shared(bob, "Card", "alice");
		BlobResource photo = bob.createBlobResource();
		bob.prplObjectManager.getBlobManager().setResourceBlob(photo.getURI(), new ByteArrayInputStream(new byte[] { 1 }));
		photo.shareWith(bob.getIdentityByKey("alice"));
		Resource hidden = bob.createResource();
		hidden.addType(P + "Card");

		// The client is addressed by bob's key; the ticket issued below names alice's identity,
		// the signed-in caller.
		InterPCBClientImpl client = new InterPCBClientImpl("bob");
		assertEquals("bob", client.getFriendId());
		// Rule C collects the subjects of type Card, and the last line is the goal; only the card
		// shared with alice should come back.
		String program = "C(?s) :- (?s a '<" + P + "Card>').\nC(?s)?";
		Set<String> seen = new HashSet<String>();
		QueryResultIterator it = client.runDatalogQuery(program);
		while (it.hasNext())
			seen.add(it.next().getResource("s").getURI());
		assertTrue(seen.contains(card.getURI()));
		assertFalse(seen.contains(hidden.getURI()));

		// CONSTRUCT returns RDF text in N-TRIPLE format, checked only by whether each URI appears
		// in it.
		String rdf = client.runQuery("CONSTRUCT { ?s a prpl:Card } WHERE { ?s a prpl:Card }", "N-TRIPLE");
		assertTrue(rdf.contains(card.getURI()));
		assertFalse(rdf.contains(hidden.getURI()));
		assertTrue(client.closureCommandCoordinatorPost("c1", program, "here").contains(card.getURI()));

		BlobTicket ticket = (BlobTicket) client.getResourceBlobTicket(photo.getURI(), "R");
		// The blob ticket must verify against PRPLSecurity's PCB public key and name alice as its
		// identity.
		assertTrue(ticket.isValid(PRPLSecurity.getPCBPublicKey()));
		assertEquals(URIUtils.getIdentityURI("alice"), ticket.getIdentityURI());
	}

	@Test
	public void remoteQueriesAndTheirReplies() throws Exception {
		Resource card = shared(bob, "Greeting", "alice");
		InterPCBClientImpl client = new InterPCBClientImpl("bob");
		PCBStub alicePCB = StandIns.startAll().get("alice"), bobPCB = StandIns.startAll().get("bob");

		String id = UUID.randomUUID().toString();
		// The ID header names the query so that its reply can be looked up at alice's PCB under
		// the same id.
		client.runDatalogRemoteQuery("# ID=|" + id + "|\nG(?s) :- (?s a '<" + P + "Greeting>').\nG(?s)?");
		List<Object> reply = alicePCB.datalog.reply(id);
		assertEquals(1, reply.size());
		// Each datalog solution maps a variable name to an array whose element 1 holds the value,
		// here the shared card's URI.
		assertEquals(card.getURI(), ((Object[]) ((Map<?, ?>) reply.get(0)).get("s"))[1]);

		final String sid = UUID.randomUUID().toString();
		// The anonymous SocialiteQuery returns the same id for getQueryId and getQueryIdBase, and
		// its toString adds the ID header that the datalog case wrote by hand.
		client.runSocialiteRemoteQuery(new SocialiteQuery() {
			public String getQuery() {
				return "G(?s) :- (?s a '<" + P + "Greeting>').\nG(?s)?";
			}

			public String getQueryId() {
				return sid;
			}

			public String getQueryIdBase() {
				return sid;
			}

			public String toString() {
				return "# ID=|" + getQueryId() + "|\n" + getQuery();
			}
		});
		assertEquals(card.getURI(), ((IRow) alicePCB.datalog.reply(sid).get(0)).getColumn(0).getValue());

		String answerId = UUID.randomUUID().toString();
		// The test writes the reply body itself: a solution map followed by %DONE%. The socialite
		// reply below ends with END instead.
		HttpURLConnection conn = client.respondForRemoteQuery(answerId);
		PrPlObjectStreamFactory.PrPlObjectSender out = PrPlObjectStreamFactory.xstreamSenderNew(conn.getOutputStream());
		Map<String, String[]> solution = new HashMap<String, String[]>();
		solution.put("s", new String[] { "string", "from alice" });
		out.send(solution);
		out.send("%DONE%");
		out.close();
		String rowsId = UUID.randomUUID().toString();
		conn = client.replySocialiteRemoteQuery(rowsId);
		out = PrPlObjectStreamFactory.xstreamSenderNew(conn.getOutputStream());
		out.send(new StubRow(new StubRow.Value[] { new StubRow.Value("a row") }));
		out.send("END");
		out.close();
		// Replies reach bob's PCB asynchronously, so both ids are polled every 50 ms for up to
		// five seconds before asserting.
		long end = System.currentTimeMillis() + 5000;
		while ((bobPCB.datalog.reply(answerId) == null || bobPCB.datalog.reply(rowsId) == null) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("from alice", ((Object[]) ((Map<?, ?>) bobPCB.datalog.reply(answerId).get(0)).get("s"))[1]);
		assertEquals("a row", ((IRow) bobPCB.datalog.reply(rowsId).get(0)).getColumn(0).getValue());
	}

	@Test
	public void ticketSignedWithAnotherKeyIsRefused() throws Exception {
		// The ticket is signed with bob's private key from a local keystore rather than the PCB's
		// key, so alice's PCB must reject it.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		SessionTicket forged = new SessionTicket();
		forged.setSessionId("forged");
		forged.setOwnerId("alice");
		forged.setUserId("alice");
		forged.setExpTimeMills(System.currentTimeMillis() + 60000);
		forged.sign((PrivateKey) ks.getKey("bob", "changeit".toCharArray()));
		ClientRequestHandler handler = new ClientRequestHandler("bob", "PCB-alice", forged, PRPLDirectoryEntryCache.getInstance());
		try {
			handler.sendRpcRequest("prpl.getBuildInfo");
			fail("forged ticket accepted");
		} catch (Exception e) {
			// The refusal is expected as an exception whose message contains Invalid.
			assertTrue(e.getMessage().contains("Invalid"));
		}
		handler.shutdown();
	}

	@Test
	public void cacheableClient() throws Exception {
		PRPLAppClientCacheableImpl cache = (PRPLAppClientCacheableImpl) PRPLAppClientCacheableImpl.newInstance();
		assertTrue(cache.isOnline());
		// The second call checks that asking again gives the same answer.
		assertTrue(cache.isOnline());

		String uri = cache.getNewResourceURI();
		assertTrue(uri.startsWith("prpl://resource/alice#"));
		// Each call yields a fresh URI under alice's resource namespace.
		assertNotEquals(uri, cache.getNewResourceURI());
		Resource r = cache.createResourceByURI(uri);
		assertEquals(uri, r.getURI());
		assertTrue(cache.getAllResourcesFrom(cache.getOwnerIdentity()).contains(r));

		BlobResource blob = cache.createBlobResourceByURI(cache.getNewResourceURI(), "");
		cache.prplObjectManager.getBlobManager().setResourceBlob(blob.getURI(), new ByteArrayInputStream(new byte[] { 4, 2 }));
		List<BlobResource> held = cache.getAllCachedBlobResourcesFrom(cache.getOwnerIdentity());
		assertTrue(held.contains(blob));
		// Only blobs are listed as cached; the plain resource r is not.
		assertFalse(held.contains(r));
		cache.close();

		// the same after a two-tier login
		PRPLAppClientCacheableImpl web = new PRPLAppClientCacheableImpl("alice", "alice", true);
		// The two-tier login runs in order: initPreLogin provides the login URL, the password is
		// posted to it, and only then does initPostLogin finish the session.
		web.initPreLogin();
		assertEquals(200, SignInTest.post(web.getLoginURL(), "alice-secret"));
		web.initPostLogin();
		assertEquals(uri, web.createResourceByURI(uri).getURI());
		assertTrue(web.getNewResourceURI().startsWith("prpl://resource/alice#"));
		web.close();

		// with the PCB not reachable the client is offline
		DirectoryClient dir = DirectoryClient.getGlobalDirectoryServiceClient();
		Map<String, String> entry = dir.getEntry(URIUtils.getIdentityURI("alice"));
		Map<String, String> dead = new HashMap<String, String>(entry);
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the edited directory entry points at an unreachable PCB.
		try (ServerSocket free = new ServerSocket(0)) {
			dead.put("PCB_SERVER_API_URL", "http://127.0.0.1:" + free.getLocalPort() + "/prpl/");
		}
		dir.updateEntry(URIUtils.getIdentityURI("alice"), dead);
		try {
			PRPLAppClientCacheableImpl offline = (PRPLAppClientCacheableImpl) PRPLAppClientCacheableImpl.newInstance();
			assertFalse(offline.isOnline());
			offline.close();
		} catch (ClientException e) {
			throw e;
		} finally {
			// The original directory entry is restored in finally so later tests can reach alice's
			// PCB again.
			dir.updateEntry(URIUtils.getIdentityURI("alice"), entry);
		}
	}
}
