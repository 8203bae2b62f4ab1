package edu.stanford.prpl.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtils {

	/**
	 * @return s trimmed, or "" when s is null
	 */
	public static String trimEvenNull(String s) {
		return s == null ? "" : s.trim();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String encodeBase64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Two lower-case hex digits a byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * The reverse of toHexString; null gives an empty array.
	 */
	public static byte[] hexStringToByteArray(String s) {
		if (s == null)
			return new byte[0];
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
