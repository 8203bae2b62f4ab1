/*
 * Checks that session and blob tickets survive conversion to a string and back, and that the
 * signature and expiry decide validity. Session tickets are signed with PRPLSecurity's private key
 * and the blob ticket with the PCB key read from stubs/keystore.p12. All are checked against
 * public keys from the loaded store.
 */
package edu.stanford.prpl.impl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLSecurity;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class TicketTest {

	@BeforeClass
	public static void loadSettings() throws Exception {
		PRPLProperties.loadProperties("prpl.properties");
	}

	@Test
	public void sessionTicketSignedWithOwnKeyVerifiesAfterTravel() throws Exception {
		// The properties loaded above must have initialised the security layer before any key is
		// used.
		assertTrue(PRPLSecurity.isInitialized());
		SessionTicket sent = new SessionTicket();
		sent.setSessionId("S-1");
		sent.setOwnerId("alice");
		sent.setUserId("bob");
		sent.setExpTimeMills(System.currentTimeMillis() + 60000);
		sent.sign(PRPLSecurity.getPrivateKey());

		SessionTicket got = new SessionTicket(sent.toString(), true);
		assertEquals("bob", got.getUserId());
		// isValid accepts only the public key matching the signing private key and rejects another
		// identity's key.
		assertTrue(got.isValid(PRPLSecurity.getPublicKey("alice")));
		assertFalse(got.isValid(PRPLSecurity.getPublicKey("bob")));

		// Changing a field after signing makes verify fail, so the user id is covered by the
		// signature.
		got.setUserId("mallory");
		assertFalse(got.verify(PRPLSecurity.getPublicKey("alice")));
	}

	@Test
	public void expiredSessionTicketIsNotValid() throws Exception {
		SessionTicket ticket = new SessionTicket();
		ticket.setSessionId("S-2");
		ticket.setExpTimeMills(System.currentTimeMillis() - 1);
		ticket.sign(PRPLSecurity.getPrivateKey());
		// verify checks only the signature, so it still passes; isValid also rejects an expiry one
		// millisecond in the past.
		assertTrue(ticket.verify(PRPLSecurity.getPublicKey("alice")));
		assertFalse(ticket.isValid(PRPLSecurity.getPublicKey("alice")));
	}

	@Test
	public void blobTicketKeepsItsServersAndSignature() throws Exception {
		PrivateKey pcbKey = (PrivateKey) pcbPrivateKey();
		BlobTicket sent = new BlobTicket();
		sent.setResourceURI("prpl://resource/alice#r1");
		sent.setIdentityURI("prpl://identity/#bob");
		sent.setRight("R");
		sent.setExpTimeMills(System.currentTimeMillis() + 60000);
		sent.addBlobServerURLs("http://127.0.0.1:1/a");
		sent.addBlobServerURLs("http://127.0.0.1:2/b");
		sent.sign(pcbKey);

		BlobTicket got = new BlobTicket(sent.toString(), true);
		PublicKey pcbPublic = PRPLSecurity.getPCBPublicKey();
		assertTrue(got.isValid(pcbPublic));
		assertEquals("prpl://identity/#bob", got.getIdentityURI());
		// Both server URLs survive the round trip, in the order they were added.
		assertEquals(2, got.getBlobServerURLs().size());
		assertEquals("http://127.0.0.1:2/b", got.getBlobServerURLs().get(1));

		// The right is covered by the signature too, so changing R to W invalidates the ticket.
		got.setRight("W");
		assertFalse(got.isValid(pcbPublic));
	}

	@Test
	public void keystoreHoldsTheCertificatesOfAllAliases() throws Exception {
		// The store loaded from the properties holds four certificates. An unknown alias gives
		// null here, unlike getPublicKeyOf, which throws.
		assertEquals(4, PRPLSecurity.getCerts().length);
		assertEquals(null, PRPLSecurity.getPublicKey("nobody"));
	}

	private static Object pcbPrivateKey() throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.FileInputStream in = new java.io.FileInputStream("stubs/keystore.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		// Takes the PCB private key directly from the store file, under the default PCB alias.
		return ks.getKey(PRPLSecurity.DEFAULT_PCB_ALIAS, "changeit".toCharArray());
	}
}
