/*
 * Holds one process-wide keystore and uses it both for key and certificate lookups and to widen
 * HTTPS trust for every later HttpsURLConnection. loadKeyStore reads the keystore passwords and
 * own alias from PRPLProperties, loads the store, then installs a default TLS socket factory and
 * hostname verifier, and only after that sets init; the lookups that check init throw until then.
 * The installed trust manager accepts a chain the platform trusts or, failing that, one the
 * keystore trusts. The verifier accepts any peer whose leaf certificate is in the keystore.
 * addCert writes changes back through storeKeyStore when the store came from a writable file.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.common.util.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PRPLSecurity {

	private static final Log log = LogFactory.getLog(PRPLSecurity.class);

	/**
	 * Captured when the class initializes, before registerTrustManager replaces the default. The
	 * custom verifier can therefore fall back to the platform verifier rather than to itself.
	 */
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public static final String ERROR_UNINITIALIZED = "PRPLSecurity is not initialized.";
	public static final String ERROR_KEYSTORE_NOT_FOUND = "Keystore file could not be found. Please set it prpl properties.";

	public static final String DEFAULT_PCB_ALIAS = "prpl_pcb";

	public static final String DEFAULT_DIRECTORY_ALIAS = "prpl_directory";

	/**
	 * Shared by every method and read again on each handshake by checkTrusted and the hostname
	 * verifier, so entries added later affect new connections without reinstalling anything.
	 */
	protected static KeyStore keystore;

	/**
	 * Set only at the end of loadKeyStore(InputStream), so a failure while loading or while
	 * installing the trust manager leaves it false.
	 */
	protected static boolean init;

	protected static String obfPassword;

	/**
	 * Same form as obfPassword, but for the key entry that getPrivateKey reads.
	 */
	protected static String obfKeyPassword;

	protected static String selfAlias;

	/**
	 * Set only by the no-argument loadKeyStore, so after loading from a stream alone storeKeyStore
	 * writes to any file set earlier, or returns false if none was.
	 */
	protected static File keystoreFile;

	public static boolean isInitialized() {
		return init;
	}

	/**
	 * The caller owns and closes the stream.
	 */
	public static void loadKeyStore(InputStream inputStream)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, KeyManagementException {
		obfPassword = PRPLProperties.getProperty(
				"prpl.security.keystore.password", "");
		selfAlias = PRPLProperties.getProperty(
				"prpl.security.keystore.selfalias", "");
		obfKeyPassword = PRPLProperties.getProperty(
				"prpl.security.keystore.keypassword", "");
		String keystorePW = CryptoUtils.deobfuscateJettyPassword(obfPassword);
		keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null stream makes KeyStore.load create an empty store rather than fail.
		keystore.load(inputStream, keystorePW.toCharArray());
		registerTrustManager();
		init = true;
		log.debug("Initialized PRPLSecurity");
	}

	public static void loadKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			KeyManagementException {
		String keyFile = PRPLProperties.getProperty("prpl.security.keystore.file");
		keystoreFile = new File(keyFile);
		// try-with-resources closes the file even when loading or trust installation throws.
		try (FileInputStream fin = new FileInputStream(keystoreFile)) {
			loadKeyStore(fin);
		}
	}

	/**
	 * Returns false without writing when no file is known or it is not writable; addCert ignores
	 * this result, so its change may then exist only in memory.
	 */
	public static boolean storeKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		if(keystoreFile != null && keystoreFile.canWrite()){
			String keyPW = CryptoUtils.deobfuscateJettyPassword(obfPassword);
			try (FileOutputStream out = new FileOutputStream(keystoreFile)) {
				keystore.store(out, keyPW.toCharArray());
			}
			return true;
		}
		return false;
	}

	/**
	 * A key entry contributes its whole chain and a trusted certificate entry its single
	 * certificate. For example, one key entry with a two-certificate chain plus one imported
	 * certificate gives three elements; a certificate stored under two aliases appears twice.
	 */
	public static Certificate[] getCerts() throws KeyStoreException {
		if (!init) {
			throw new RuntimeException(ERROR_UNINITIALIZED);
		}
		List<Certificate> certs = new ArrayList<Certificate>();
		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate[] chain = keystore.getCertificateChain(alias);
			if (chain != null) {
				certs.addAll(Arrays.asList(chain));
			} else if (keystore.getCertificate(alias) != null) {
				// trusted certificate entries have no chain
				certs.add(keystore.getCertificate(alias));
			}
		}
		return certs.toArray(new Certificate[] {});
	}

	public static void addCert(String alias, Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		keystore.setCertificateEntry(alias, cert);
		storeKeyStore();
	}

	/**
	 * Changes only the in-memory keystore; nothing reaches the file until storeKeyStore is called.
	 */
	public static void removeEntry(String alias, Certificate cert)
			throws KeyStoreException {
		keystore.deleteEntry(alias);
	}

	public static PublicKey getDirectoryPublicKey() throws KeyStoreException {
		return getPublicKey(DEFAULT_DIRECTORY_ALIAS);
	}

	public static PublicKey getPCBPublicKey() throws KeyStoreException {
		return getPublicKey(DEFAULT_PCB_ALIAS);
	}

	/**
	 * Uses the separate key password and selfAlias; KeyStore.getKey returns null when no entry has
	 * that alias.
	 */
	public static PrivateKey getPrivateKey() throws UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException {
		if (!init) {
			throw new RuntimeException(ERROR_UNINITIALIZED);
		}
		String keyPW = CryptoUtils.deobfuscateJettyPassword(obfKeyPassword);
		return (PrivateKey) keystore.getKey(selfAlias, keyPW.toCharArray());
	}

	/**
	 * Returns null when the alias has no certificate, so getPCBPublicKey and getDirectoryPublicKey
	 * can return null too.
	 */
	public static PublicKey getPublicKey(String alias)
			throws KeyStoreException {
		if (!init) {
			throw new RuntimeException(ERROR_UNINITIALIZED);
		}
		Certificate cert = keystore.getCertificate(alias);
		log.trace("Alias: " + alias + " Cert: " + cert);
		return cert != null ? cert.getPublicKey() : null;
	}

	public static Certificate[] getCertChain(String alias)
			throws KeyStoreException {
		if (!init) {
			throw new RuntimeException(ERROR_UNINITIALIZED);
		}
		return keystore.getCertificateChain(alias);
	}

	/**
	 * Returns null for a null URL or text not starting with the lowercase prefix "https".
	 * Otherwise it connects, so the handshake runs through the trust manager and verifier
	 * installed here, and returns the first server certificate, which is the peer's own.
	 */
	public static Certificate getCertificate(URL url) throws IOException {
		if (url != null && url.toString().startsWith("https")) {
			URLConnection conn = url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpsconn = (HttpsURLConnection) url
						.openConnection();
				httpsconn.connect();
				Certificate certs[] = httpsconn.getServerCertificates();
				log.trace("URL: " + url.toString() + " Cert-chain: "
						+ certs.length + " Cert: " + certs[0]);
				return certs[0];
			} else {
				log.debug("Non https URL.");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Null key managers mean no client certificate is presented. The defaults apply to every
	 * HttpsURLConnection created afterwards, so a second loadKeyStore replaces them.
	 */
	private static void registerTrustManager() throws NoSuchAlgorithmException,
			KeyManagementException {
		// Create a trust manager that validates against the platform CAs and the keystore certificates
		TrustManager[] trustManagers = getTrustManagers();

		// Create host name verifier that also accepts certificates held in the keystore
		HostnameVerifier hv = getHostnameVerifier();

		// Install the trust manager
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustManagers, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}

	private static TrustManager[] getTrustManagers() {
		// Both check methods delegate to checkTrusted, which rebuilds its managers on every call.
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> x509Certs = new LinkedList<X509Certificate>();

				try {
					Certificate certs[] = getCertChain(DEFAULT_DIRECTORY_ALIAS);
					for (Certificate cert : certs) {
						if (cert instanceof X509Certificate) {
							// directory certificates are not added to the accepted issuers
						}
					}
				} catch (KeyStoreException e) {
					log.error("Trustmanager init failed", e);
				}

				return x509Certs.toArray(new X509Certificate[] {});
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
				checkTrusted(certs, authType, false);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
				checkTrusted(certs, authType, true);
			}
		} };
		return trustManagers;
	}

	/**
	 * A null store makes the factory use the platform's default trust store; passing the keystore
	 * yields a manager that trusts its entries.
	 */
	private static X509TrustManager findX509TrustManager(KeyStore store)
			throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new NoSuchAlgorithmException("No X509TrustManager available");
	}

	/**
	 * Platform trust is tried first and the keystore only on failure. For example, a self-signed
	 * server certificate imported with addCert fails the platform check, passes the local one and
	 * is accepted. When both fail, the platform's exception is rethrown rather than the local one.
	 */
	private static void checkTrusted(X509Certificate[] certs, String authType,
			boolean server) throws CertificateException {
		X509TrustManager platform;
		X509TrustManager local;
		try {
			platform = findX509TrustManager(null);
			local = keystore != null ? findX509TrustManager(keystore) : null;
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		}
		try {
			if (server) {
				platform.checkServerTrusted(certs, authType);
			} else {
				platform.checkClientTrusted(certs, authType);
			}
		} catch (CertificateException e) {
			if (local == null) {
				throw e;
			}
			try {
				if (server) {
					local.checkServerTrusted(certs, authType);
				} else {
					local.checkClientTrusted(certs, authType);
				}
			} catch (CertificateException localFailure) {
				throw e;
			}
		}
	}

	/**
	 * A peer whose leaf certificate is stored in the keystore is accepted without matching the
	 * host name; any other peer, or a failed lookup, goes to the verifier captured at class load.
	 */
	private static HostnameVerifier getHostnameVerifier() {
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				try {
					Certificate[] peer = session.getPeerCertificates();
					if (keystore != null && peer != null && peer.length > 0
							&& keystore.getCertificateAlias(peer[0]) != null) {
						return true;
					}
				} catch (SSLPeerUnverifiedException e) {
					log.debug("Peer not verified", e);
				} catch (KeyStoreException e) {
					log.error("Keystore lookup failed", e);
				}
				return platformHostnameVerifier.verify(hostname, session);
			}
		};
		return hv;
	}
}
