/*
 * Starts the directory server on the port of prpl.directory.url and loads the prpl_pcb key pair
 * from the keystore. Then, for each listed account, it starts a PCB server and writes that PCB's
 * identity, name and URLs into the directory through the global directory client. The account
 * equal to prpl.user.key also gets a cache on prpl.cache.port.
 */
package edu.stanford.prpl.stubs;

import edu.stanford.prpl.common.util.CryptoUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;
import edu.stanford.prpl.impl.directory.DirectoryCommon;

import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the stand-ins of stubs/: the directory service and one PCB for each account of
 * prpl.stub.accounts, all on the loopback address, and registers the PCBs in the directory.
 * main blocks until the process is ended.
 */
public class StandIns {

	private static DirectoryStub directory;

	private static final Map<String, PCBStub> pcbs = new LinkedHashMap<String, PCBStub>();

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("Directory at " + PRPLProperties.getProperty("prpl.directory.url"));
		for (PCBStub pcb : pcbs.values())
			System.out.println("PCB of " + pcb.owner + " at " + pcb.getApiURL() + ", login page " + pcb.getLoginURL());
		Thread.currentThread().join();
	}

	/**
	 * Starts everything once in this process; later calls return the same stand-ins.
	 */
	public static synchronized Map<String, PCBStub> startAll() throws Exception {
		if (directory != null)
			return pcbs;
		if (!PRPLProperties.isInitialized())
			PRPLProperties.loadProperties();
		URL dirURL = new URL(PRPLProperties.getProperty("prpl.directory.url"));
		directory = new DirectoryStub(dirURL.getPort());
		directory.start();

		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(PRPLProperties.getProperty("prpl.security.keystore.file"))) {
			keystore.load(in, CryptoUtils.deobfuscateJettyPassword(
					PRPLProperties.getProperty("prpl.security.keystore.password")).toCharArray());
		}
		PrivateKey pcbKey = (PrivateKey) keystore.getKey("prpl_pcb", CryptoUtils.deobfuscateJettyPassword(
				PRPLProperties.getProperty("prpl.security.keystore.keypassword")).toCharArray());
		PublicKey pcbPublicKey = keystore.getCertificate("prpl_pcb").getPublicKey();
		long sessionMillis = Long.parseLong(PRPLProperties.getProperty("prpl.stub.session.minutes", "30")) * 60000L;

		// The map holds every account's password and is filled before any PCB is built, so each
		// PCB gets all of them.
		Map<String, String> passwords = new HashMap<String, String>();
		String[] accounts = PRPLProperties.getProperty("prpl.stub.accounts").split(",");
		for (String account : accounts)
			passwords.put(account.trim(), PRPLProperties.getProperty("prpl.stub." + account.trim() + ".password"));

		DirectoryClient dirClient = DirectoryClient.getGlobalDirectoryServiceClient();
		for (String account : accounts) {
			String key = account.trim();
			PCBStub pcb = new PCBStub(key, PRPLProperties.getProperty("prpl.stub." + key + ".name"),
					Integer.parseInt(PRPLProperties.getProperty("prpl.stub." + key + ".port")), passwords, pcbKey,
					pcbPublicKey, sessionMillis);
			pcb.start();
			if (key.equals(PRPLProperties.getProperty("prpl.user.key")))
				pcb.startCache(Integer.parseInt(PRPLProperties.getProperty("prpl.cache.port")));
			pcbs.put(key, pcb);

			Map<String, String> entry = new HashMap<String, String>();
			entry.put(DirectoryCommon.IDENTITY_URI, URIUtils.getIdentityURI(key));
			entry.put(DirectoryCommon.IDENTITY_KEY, key);
			entry.put(DirectoryCommon.IDENTITY_NAME, PRPLProperties.getProperty("prpl.stub." + key + ".name"));
			entry.put(DirectoryCommon.PCB_SERVER_API_URL, pcb.getApiURL().toString());
			entry.put(DirectoryCommon.IDENTITY_SERVER_URLs, pcb.getApiURL().toString());
			entry.put(DirectoryCommon.PCB_SERVER_LOGIN_URL, pcb.getLoginURL().toString());
			dirClient.updateEntry(URIUtils.getIdentityURI(key), entry);
		}
		return pcbs;
	}
}
