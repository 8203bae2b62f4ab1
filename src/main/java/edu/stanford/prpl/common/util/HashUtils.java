/*
 * Computes SHA-1 or MD5 digests of a file, a stream or a string, and renders each one as lowercase
 * hex with two characters per byte. Failures are logged or printed and yield null, so callers must
 * check for null.
 */
package edu.stanford.prpl.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HashUtils {
	private static final Log log = LogFactory
			.getLog("edu.stanford.sal.prpl.impl.HashUtils");

	public static String fileToSHA1(File file) {
		String digestStr = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			digestStr = streamToSHA1(inputStream);
		} catch (Exception e) {
			log.error("Error retrieving SHA-1 of file <" + file + ">", e);
		} finally {
			// The stream is closed even when hashing fails, and a failure to close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
		}
		return digestStr;
	}

	public static String streamToSHA1(InputStream inputStream) {
		String digestStr = null;
		// The assert runs only when assertions are enabled. Otherwise a null stream fails inside
		// the try and gives null.
		assert inputStream != null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			byte[] dataBytes = new byte[4096];

			int nread = inputStream.read(dataBytes);

			// read() returns -1 at end of stream. The loop stops on 0 as well.
			while (nread > 0) {
				md.update(dataBytes, 0, nread);
				nread = inputStream.read(dataBytes);
			}

			byte[] mdbytes = md.digest();

			digestStr = convertToHex(mdbytes);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return digestStr;
	}
	
	public static String StringToSHA1(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			// getBytes uses the platform default charset, so a non-ASCII string can hash
			// differently on different systems.
			md.update(s.getBytes());

			byte[] mdbytes = md.digest();

			return convertToHex(mdbytes);

		} catch (Exception e) {
			log.error("Error retrieving SHA-1 of String <" + s + ">", e);
			return null;
		}
	}

	public static String StringToMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(s.getBytes());

			byte[] mdbytes = md.digest();

			return convertToHex(mdbytes);

		} catch (Exception e) {
			log.error("Error retrieving MD5 of String <" + s + ">", e);
			return null;
		}
	}

	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (byte b : data) {
			// The high nibble is written first, and the mask removes the sign bits that widening
			// the byte adds. For example, byte 0xAF gives a high nibble of 10 ('a') and a low
			// nibble of 15 ('f'), so it prints as "af".
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
