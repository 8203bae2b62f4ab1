/*
 * Covers the ways an app client gets a session and the ways it is refused. The ways are: from
 * properties, from a user and password, as one user at another owner's PCB, from a
 * `SessionTicket`, and through the two-step web login. It also covers renewing a ticket through
 * `ClientRequestHandler`. `StandIns.startAll` runs once before the tests; later calls are used
 * only to read its map of `PCBStub` by key for the expected API and login URLs.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.client.ClientRequestHandler;
import edu.stanford.prpl.impl.client.ClientSessionExpirationException;
import edu.stanford.prpl.impl.client.RenewAccess;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.SessionTicket;
import edu.stanford.prpl.stubs.StandIns;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignInTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.startAll();
	}

	@Test
	public void signInFromPropertiesAndOut() throws Exception {
		PRPLAppClient client = PRPLAppClientImpl.newInstance();
		assertEquals("alice", client.getOwnerIdentity().getKey());
		assertEquals(StandIns.startAll().get("alice").getApiURL(), client.getServerURL());
		assertTrue(client.getBuildInfo().contains("alice"));
		// After `close`, calls fail with a `ClientException` whose message mentions the session
		// ticket.
		client.close();
		try {
			client.getBuildInfo();
			fail("ended session still works");
		} catch (ClientException expected) {
			assertTrue(expected.getMessage().contains("session ticket"));
		}
	}

	@Test
	public void otherConstructorsSignIn() throws Exception {
		PRPLAppClient bob = new PRPLAppClientImpl("bob", "bob-secret");
		assertEquals(StandIns.startAll().get("bob").getApiURL(), bob.getServerURL());
		bob.close();

		// The arguments are owner, user and password. Bob signs in at alice's PCB, so the user
		// identity is bob but the server URL is alice's.
		PRPLAppClient bobAtAlice = new PRPLAppClientImpl("alice", "bob", "bob-secret");
		assertEquals("bob", bobAtAlice.getUserIdentity().getKey());
		assertTrue(bobAtAlice.getDevice("pcb").isPCB());
		assertEquals(StandIns.startAll().get("alice").getApiURL(), bobAtAlice.getServerURL());
		bobAtAlice.close();

		// A ticket obtained directly from alice's session manager is enough to build a working
		// client.
		SessionTicket ticket = AppClientSessionManagerImpl.getInstance(StandIns.startAll().get("alice").getApiURL(), "alice")
				.getSessionTicket("alice", "alice-secret");
		PRPLAppClient fromTicket = new PRPLAppClientImpl(ticket);
		assertTrue(fromTicket.getBuildInfo().contains("alice"));
		fromTicket.close();
	}

	@Test
	public void wrongPasswordAndExpiredTicketAreRefused() throws Exception {
		try {
			// A wrong password makes the constructor throw a `ClientException`, because signing in
			// happens on construction.
			new PRPLAppClientImpl("alice", "guess");
			fail("signed in with a wrong password");
		} catch (ClientException expected) {
		}
		SessionTicket expired = new SessionTicket();
		expired.setSessionId("old");
		expired.setOwnerId("alice");
		expired.setUserId("alice");
		// The expiry is set 1000 ms before now, so the constructor refuses the ticket with
		// `ClientSessionExpirationException`.
		expired.setExpTimeMills(System.currentTimeMillis() - 1000);
		try {
			new PRPLAppClientImpl(expired);
			fail("expired ticket used");
		} catch (ClientSessionExpirationException expected) {
		}
	}

	@Test
	public void renewTaskGivesTheHandlerANewTicket() throws Exception {
		SessionTicket ticket = AppClientSessionManagerImpl.getInstance(StandIns.startAll().get("alice").getApiURL(), "alice")
				.getSessionTicket("alice", "alice-secret");
		// near expiry as the handler sees it
		ticket.setExpTimeMills(System.currentTimeMillis() + 5 * 60000);
		// The handler is built straight from a ticket that is 5 minutes from expiry.
		ClientRequestHandler handler = new ClientRequestHandler("alice", "alice", ticket, PRPLDirectoryEntryCache.getInstance());
		// The renewal replaces the ticket with a new object that keeps the session id. Its expiry
		// must now be more than 20 minutes away, where before it was 5.
		RenewAccess.runRenewTask(handler);
		assertNotSame(ticket, handler.getSessionTicket());
		assertEquals(ticket.getSessionId(), handler.getSessionTicket().getSessionId());
		assertTrue(handler.getSessionTicket().getExpTimeMills() > System.currentTimeMillis() + 20 * 60000);
		assertTrue(handler.sendRpcRequest("prpl.getBuildInfo").toString().contains("alice"));

		// a renewal that fails leaves the ticket as it was, and the shared timer's thread alive
		SessionTicket renewed = handler.getSessionTicket();
		// The session is destroyed and the expiry reset to 5 minutes so that the next renewal
		// attempt fails.
		AppClientSessionManagerImpl.getInstance(StandIns.startAll().get("alice").getApiURL(), "alice").destroySession(ticket.getSessionId());
		renewed.setExpTimeMills(System.currentTimeMillis() + 5 * 60000);
		RenewAccess.runRenewTask(handler);
		assertSame(renewed, handler.getSessionTicket());
		// Stops the handler, since it was built outside any client that would close it.
		handler.shutdown();
	}

	@Test
	public void twoTierLoginForAWebApp() throws Exception {
		// The login page path matches alice's login URL, so bob's web login goes through alice's
		// PCB.
		PRPLAppClient client = PRPLAppClientImpl.newInstance("bob");
		client.initPreLogin();
		URL login = client.getLoginURL();
		assertEquals(StandIns.startAll().get("alice").getLoginURL().getPath(), login.getPath());
		assertTrue(read(login).contains("auth_token"));
		// A wrong password gets HTTP 403. The token is then still unused, so `initPostLogin` must
		// throw.
		assertEquals(403, post(login, "wrong"));
		try {
			client.initPostLogin();
			fail("token used without a sign-in");
		} catch (ClientException expected) {
		}

		client = new PRPLAppClientImpl(PRPLProperties.getProperty("prpl.user.key"), "bob", true);
		client.initPreLogin();
		// The correct password gets HTTP 200. Only after that does `initPostLogin` succeed, giving
		// bob as the user on alice's PCB.
		assertEquals(200, post(client.getLoginURL(), "bob-secret"));
		client.initPostLogin();
		assertEquals("bob", client.getUserIdentity().getKey());
		assertTrue(client.getBuildInfo().contains("alice"));
		client.close();
	}

	private static String read(URL url) throws Exception {
		// Reads the whole response and decodes it with the platform default charset.
		return new String(url.openStream().readAllBytes());
	}

	/**
	 * Submits the login page's form with the token and user of the login URL.
	 */
	static int post(URL login, String password) throws Exception {
		// The query is left off the URL so that the form goes in the POST body: the login URL's
		// query, which carries the token and user, followed by the URL-encoded password.
		HttpURLConnection conn = (HttpURLConnection) new URL(login.getProtocol(), login.getHost(), login.getPort(), login.getPath()).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write((login.getQuery() + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes());
		}
		return conn.getResponseCode();
	}
}
