/*
 * Signs and checks byte arrays with a Signature and key supplied by the caller, and turns a Jetty
 * password string back into plain text.
 */
package edu.stanford.prpl.common.util;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.eclipse.jetty.util.security.Password;

public class CryptoUtils {

	public static byte[] sign(byte[] data, Signature signature, PrivateKey key)
			throws InvalidKeyException, SignatureException {
		// initSign resets the Signature, so one instance can serve sign and verify calls in turn,
		// though not from two threads at once.
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public static boolean verify(byte[] data, byte[] signatureBytes, Signature signature, PublicKey key)
			throws InvalidKeyException, SignatureException {
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(signatureBytes);
	}

	/**
	 * @param obfuscated a password in Jetty's "OBF:" form
	 * @return the plain password
	 */
	public static String deobfuscateJettyPassword(String obfuscated) {
		return Password.deobfuscate(obfuscated);
	}
}
