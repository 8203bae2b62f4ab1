/*
 * Looks up an identity's public key in local storage first, then falls back to the global
 * directory to find the identity's server API URL, fetches that server's certificate, records it
 * under the identity and returns its key.
 */
package edu.stanford.prpl.impl.security;

import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLRuntimeException;
import edu.stanford.prpl.impl.PRPLSecurity;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;
import edu.stanford.prpl.impl.directory.DirectoryCommon;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PRPLSecurityExtended extends PRPLSecurity {

	private static final Log log = LogFactory.getLog(PRPLSecurityExtended.class);
	
	public static PublicKey getPublicKeyOf(String prplId) throws KeyStoreException, IOException, 
		NoSuchAlgorithmException, CertificateException {
		// A non-null local key returns at once, so the directory is only queried when no key is
		// held locally.
		PublicKey pubKey = getPublicKey(prplId);
		if(pubKey != null)
			return pubKey;
		
		DirectoryClient dirClient = DirectoryClient.getGlobalDirectoryServiceClient();
		Map<String, String> entry = dirClient.getEntry(URIUtils.getIdentityURI(prplId));
		// A missing directory entry is an unchecked error, not a null result.
		if(entry == null)
			throw new PRPLRuntimeException("PCB for " + prplId + " is not found in dir.");
		
		// An absent or malformed URL value surfaces as a MalformedURLException, which callers
		// receive as an IOException.
		URL serverURL = new URL(entry.get(DirectoryCommon.PCB_SERVER_API_URL));
		Certificate cert = getCertificate(serverURL);
		if(cert != null) {
			addCert(prplId, cert);
			return cert.getPublicKey();
		}
		
		// Null only when the server yields no certificate.
		return null;
	}
}
