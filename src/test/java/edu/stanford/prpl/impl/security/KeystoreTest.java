/*
 * Exercises public-key lookup, adding a certificate and PEM import against the key store named by
 * the prpl.security.keystore.file property. Tests that change the store first point that property
 * at a temporary copy and reload. In a finally block they restore the original path and reload
 * again, so later tests see the unchanged store. The HTTPS test runs a TLS server that holds only
 * the PCB key and points an identity's directory entry at it. That identity's expected key is then
 * the PCB key that server presents.
 */
package edu.stanford.prpl.impl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import edu.stanford.prpl.common.util.ImportPEMCert;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.UtilsTest;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLRuntimeException;
import edu.stanford.prpl.impl.PRPLSecurity;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;
import edu.stanford.prpl.impl.directory.DirectoryCommon;
import edu.stanford.prpl.stubs.StandIns;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeystoreTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.startAll();
	}

	@Test
	public void publicKeyOfAnIdentity() throws Exception {
		// For an identity already in the store both lookups give the same key, while an unknown
		// identity makes getPublicKeyOf throw PRPLRuntimeException.
		assertEquals(PRPLSecurity.getPublicKey("bob"), PRPLSecurityExtended.getPublicKeyOf("bob"));
		try {
			PRPLSecurityExtended.getPublicKeyOf("nobody");
			fail("key of an unknown identity");
		} catch (PRPLRuntimeException expected) {
		}
	}

	@Test
	public void publicKeyOfAnUnknownUserComesFromHisHttpsPCB() throws Exception {
		KeyStore file = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
			file.load(in, "changeit".toCharArray());
		}
		KeyStore pcbOnly = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty in-memory store. Only the PCB entry is copied into
		// it, so the server can present no other key.
		pcbOnly.load(null, null);
		pcbOnly.setKeyEntry("pcb", file.getKey(PRPLSecurity.DEFAULT_PCB_ALIAS, "changeit".toCharArray()),
				"changeit".toCharArray(), file.getCertificateChain(PRPLSecurity.DEFAULT_PCB_ALIAS));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The password given here must match the entry password set just above, or the key cannot
		// be recovered.
		kmf.init(pcbOnly, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the JSSE defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back for the directory entry
		// below.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		DirectoryClient dir = DirectoryClient.getGlobalDirectoryServiceClient();
		Map<String, String> entry = new HashMap<String, String>();
		entry.put(DirectoryCommon.PCB_SERVER_API_URL, "https://127.0.0.1:" + server.getAddress().getPort() + "/prpl/");
		// This entry is what leads the lookup for this identity to the local HTTPS server.
		dir.updateEntry(URIUtils.getIdentityURI("dana"), entry);
		// Switched to a copy because the lookup may change the store; the second assert shows that
		// PRPLSecurity.getPublicKey also gives the PCB key afterwards.
		String original = useCopyOfKeystore();
		try {
			assertEquals(PRPLSecurity.getPCBPublicKey(), PRPLSecurityExtended.getPublicKeyOf("dana"));
			assertEquals(PRPLSecurity.getPCBPublicKey(), PRPLSecurity.getPublicKey("dana"));
		} finally {
			// Cleanup runs even when an assert fails: stop the server, drop the directory entry,
			// then reload the original store.
			server.stop(0);
			dir.removeEntry(URIUtils.getIdentityURI("dana"));
			PRPLProperties.setProperty("prpl.security.keystore.file", original);
			PRPLSecurity.loadKeyStore();
		}
	}

	/**
	 * Loads a copy of the keystore file, so that what a test adds is not written to stubs/.
	 * @return the path of the original
	 */
	private static String useCopyOfKeystore() throws Exception {
		String original = PRPLProperties.getProperty("prpl.security.keystore.file");
		File copy = File.createTempFile("keystore", ".p12");
		// REPLACE_EXISTING is required because createTempFile has already created an empty file at
		// that path.
		Files.copy(new File(original).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PRPLProperties.setProperty("prpl.security.keystore.file", copy.getPath());
		// Reloading makes PRPLSecurity work from the copy; callers must restore the returned path
		// and reload again.
		PRPLSecurity.loadKeyStore();
		return original;
	}

	@Test
	public void addedCertificateIsStoredInTheKeystoreFile() throws Exception {
		Certificate bobs = PRPLSecurity.getCertChain("bob")[0];
		String original = useCopyOfKeystore();
		try {
			PRPLSecurity.addCert("carol", bobs);
			KeyStore stored = KeyStore.getInstance("PKCS12");
			// Reading the file back through a separate KeyStore proves that addCert wrote the
			// certificate to disk, not only to memory.
			try (FileInputStream in = new FileInputStream(PRPLProperties.getProperty("prpl.security.keystore.file"))) {
				stored.load(in, "changeit".toCharArray());
			}
			assertEquals(bobs, stored.getCertificate("carol"));
			assertTrue(PRPLSecurity.getCerts().length > 3);
			// No open handle may remain on the store file after the write.
			assertEquals(0, UtilsTest.openHandles(new File(PRPLProperties.getProperty("prpl.security.keystore.file"))));
		} finally {
			PRPLProperties.setProperty("prpl.security.keystore.file", original);
			PRPLSecurity.loadKeyStore();
		}
	}

	@Test
	public void pemCertificateIsImported() throws Exception {
		Certificate cert = PRPLSecurity.getCertChain("alice")[0];
		File pem = File.createTempFile("alice", ".pem");
		// Leading junk and MIME Base64 broken into lines check that the reader skips text before
		// the BEGIN line and joins wrapped lines.
		Files.write(pem.toPath(), ("junk before\n-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes());
		assertEquals(cert, ImportPEMCert.UserCertFromFile(pem.getPath()));
		File keystore = new File(pem.getParentFile(), pem.getName() + ".jks");
		// The arguments are, in order, the store path, alias, store password and PEM file; the
		// reads below use the same alias and password.
		ImportPEMCert.main(new String[] { keystore.getPath(), "alice", "secret", pem.getPath() });
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "secret".toCharArray());
		}
		assertEquals(cert, ks.getCertificate("alice"));
	}
}
