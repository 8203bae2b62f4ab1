package edu.stanford.prpl.impl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.common.util.ImportPEMCert;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLRuntimeException;
import edu.stanford.prpl.impl.PRPLSecurity;
import edu.stanford.prpl.stubs.StandIns;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeystoreTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.startAll();
	}

	@Test
	public void publicKeyOfAnIdentity() throws Exception {
		assertEquals(PRPLSecurity.getPublicKey("bob"), PRPLSecurityExtended.getPublicKeyOf("bob"));
		try {
			PRPLSecurityExtended.getPublicKeyOf("nobody");
			fail("key of an unknown identity");
		} catch (PRPLRuntimeException expected) {
		}
		DirectoryTicket directoryTicket = new DirectoryTicket();
		directoryTicket.sign(PRPLSecurity.getPrivateKey());
		assertFalse(directoryTicket.isValid(PRPLSecurity.getDirectoryPublicKey()));
		assertEquals("", directoryTicket.toString());
	}

	@Test
	public void addedCertificateIsStoredInTheKeystoreFile() throws Exception {
		String original = PRPLProperties.getProperty("prpl.security.keystore.file");
		File copy = File.createTempFile("keystore", ".p12");
		Files.copy(new File(original).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Certificate bobs = PRPLSecurity.getCertChain("bob")[0];
		PRPLProperties.setProperty("prpl.security.keystore.file", copy.getPath());
		try {
			PRPLSecurity.loadKeyStore();
			PRPLSecurity.addCert("carol", bobs);
			KeyStore stored = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(copy)) {
				stored.load(in, "changeit".toCharArray());
			}
			assertEquals(bobs, stored.getCertificate("carol"));
			assertTrue(PRPLSecurity.getCerts().length > 3);
		} finally {
			PRPLProperties.setProperty("prpl.security.keystore.file", original);
			PRPLSecurity.loadKeyStore();
		}
	}

	@Test
	public void pemCertificateIsImported() throws Exception {
		Certificate cert = PRPLSecurity.getCertChain("alice")[0];
		File pem = File.createTempFile("alice", ".pem");
		Files.write(pem.toPath(), ("junk before\n-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes());
		assertEquals(cert, ImportPEMCert.UserCertFromFile(pem.getPath()));
		File keystore = new File(pem.getParentFile(), pem.getName() + ".jks");
		ImportPEMCert.main(new String[] { keystore.getPath(), "alice", "secret", pem.getPath() });
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "secret".toCharArray());
		}
		assertEquals(cert, ks.getCertificate("alice"));
	}
}
