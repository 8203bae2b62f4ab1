/*
 * Groups small checks of the common utility classes: compression round trips, hex digests, PRPL
 * URI building and parsing, date and number helpers, properties and stream files, URL query
 * parameters, secure server URLs and GenComparator. Each test calls the static helpers directly
 * and compares the results with fixed expected values. openHandles reads Linux /proc/self/fd to
 * show that the file helpers close what they open, so those assertions need a Linux host.
 */
package edu.stanford.prpl.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.stanford.prpl.common.GenComparator;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLRuntimeException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void compressRoundTripAndBrokenInput() {
		// The text repeats so that its compressed form is shorter, which the next assertion relies
		// on.
		byte[] text = "the quick brown fox, the quick brown fox, the quick brown fox".getBytes();
		byte[] packed = CompressUtils.compress(text);
		assertTrue(packed.length < text.length);
		assertArrayEquals(text, CompressUtils.decompress(packed));
		assertNull(CompressUtils.compress(null));
		try {
			// Four arbitrary bytes are not valid compressed data; decompress must report this as
			// PRPLRuntimeException rather than return a result.
			CompressUtils.decompress(new byte[] { 1, 2, 3, 4 });
			throw new AssertionError("garbage decompressed");
		} catch (PRPLRuntimeException expected) {
		}
	}

	@Test
	public void hashesAreHexOfTheDigest() {
		// Digests are lowercase hex, 40 characters for SHA-1 and 32 for MD5. The stream variant
		// must agree with the string variant for the same ASCII bytes.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtils.StringToSHA1("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.StringToMD5("abc"));
		assertEquals(HashUtils.StringToSHA1("abc"),
				HashUtils.streamToSHA1(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII))));
	}

	@Test
	public void urisAreBuiltAndTakenApart() {
		String resource = URIUtils.getResourceURI("alice", "1234");
		assertEquals("prpl://resource/alice#1234", resource);
		assertEquals("alice", URIUtils.getResourceOwnerKey(resource));
		assertEquals("1234", URIUtils.getResourceUUID(resource));
		assertEquals("bob", URIUtils.getIdentityKey(URIUtils.getIdentityURI("bob")));
		assertEquals("alice", URIUtils.getGroupOwnerKey(URIUtils.getGroupURI("alice", "FRIENDS")));
		assertEquals("laptop", URIUtils.getDeviceName(URIUtils.getDeviceURI("alice", "laptop")));
		// getIdentityKey gives null for a resource URI, while isPRPLURI still accepts it.
		assertNull(URIUtils.getIdentityKey(resource));
		assertTrue(URIUtils.isPRPLURI(resource));
	}

	@Test
	public void datesNumbersAndStrings() {
		// new Date(1000) is one second after the epoch, formatted in UTC with a Z suffix.
		assertEquals("1970-01-01T00:00:01Z", DateTimeUtils.formatToXMLDateTime(new Date(1000), TimeZone.getTimeZone("UTC")));
		assertEquals(1000L, DateTimeUtils.getCalendarInstance(1000).getTimeInMillis());
		assertEquals(Double.valueOf(2.5), NumberUtils.max(1.0, 2.5, -3.0));
		assertEquals(Integer.valueOf(-3), NumberUtils.min(1, 2, -3));
		byte[] bytes = { 0, 10, (byte) 0xff };
		// Each byte becomes two lowercase hex digits with a leading zero, and (byte) 0xff is
		// written as ff, not as a negative value.
		assertEquals("000aff", StringUtils.toHexString(bytes));
		assertArrayEquals(bytes, StringUtils.hexStringToByteArray("000aff"));
		assertEquals("", StringUtils.trimEvenNull(null));
		// linearSearch returns the zero-based index of the match, which is 2 for "c".
		assertEquals(2, CollectionUtils.linearSearch(new Object[] { "a", "b", "c" }, "c"));
	}

	@Test
	public void propertiesStreamsAndUrlParameters() throws Exception {
		java.util.Properties props = new java.util.Properties();
		props.setProperty("k", "v");
		java.io.File file = java.io.File.createTempFile("utils", ".properties");
		PropertiesUtils.storeProperties(props, file);
		assertEquals("v", PropertiesUtils.loadProperties(file.getPath()).getProperty("k"));
		// No open descriptors remain on the file after storing and loading, so both helpers close
		// their streams.
		assertEquals(0, openHandles(file));
		// A bare name that is not a path is also accepted; the properties it loads must have alice
		// as prpl.user.key.
		assertEquals("alice", PropertiesUtils.loadProperties("prpl.properties").getProperty("prpl.user.key"));
		try {
			// A missing path surfaces as FileNotFoundException rather than as an empty Properties.
			PropertiesUtils.loadProperties(file.getPath() + ".missing");
			throw new AssertionError("a missing file loaded");
		} catch (java.io.FileNotFoundException expected) {
		}

		java.io.File copy = java.io.File.createTempFile("utils", ".bin");
		StreamUtils.copyStreamToFile(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), copy.getPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, java.nio.file.Files.readAllBytes(copy.toPath()));
		assertEquals(0, openHandles(copy));

		assertEquals("t1", URLUtils.getParameter("auth_token", "http://h/login?prpl_id=bob&auth_token=t1"));
		assertNull(URLUtils.getParameter("other", "http://h/login?prpl_id=bob"));
		// A key with no value and an empty value earlier in the query do not stop the parser from
		// reaching auth_token.
		assertEquals("t2", URLUtils.getParameter("auth_token", "http://h/login?remember&prpl_id=&auth_token=t2"));
	}

	@Test
	public void secureServerUrlsTakeEachServersDefaultPort() throws Exception {
		// Properties are loaded only if no earlier test in this JVM has loaded them.
		if (!PRPLProperties.isInitialized())
			PRPLProperties.loadProperties();
		// The URL template is switched to https with placeholders {0}, {1} and {2}. The expected
		// port is 59910 before the server type is set to BLOB and 59911 after.
		PRPLProperties.setProperty("prpl.device.server.api.url", "https://{0}:{1}/{2}/");
		try {
			assertEquals(59910, URLUtils.getServerApiSslURL().getPort());
			PRPLProperties.setProperty("prpl.device.server.type", "BLOB");
			assertEquals(59911, URLUtils.getServerApiSslURL().getPort());
		} finally {
			// The http template and the PCB type are restored so later tests in the same JVM are
			// not affected.
			PRPLProperties.setProperty("prpl.device.server.api.url", "http://{0}:{1}/{2}/");
			PRPLProperties.setProperty("prpl.device.server.type", "PCB");
		}
	}

	/** @return how many of this process's file descriptors are open on the file (Linux) */
	public static int openHandles(java.io.File file) throws java.io.IOException {
		int open = 0;
		// Each entry in /proc/self/fd is a symbolic link to what it holds open, so matching the
		// link target to the canonical path counts the descriptors on this file. listFiles returns
		// null where the folder is absent, and the loop then throws.
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
			// A descriptor can close between the listing and the link read; readSymbolicLink then
			// throws IOException, and that entry is skipped.
			try {
				if (java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath()))
					open++;
			} catch (java.io.IOException closedMeanwhile) {
			}
		}
		return open;
	}

	@Test
	public void genComparatorSortsByFieldText() {
		Named[] items = { new Named("b"), new Named("c"), new Named("a") };
		// With true, the order comes out descending by the name field's text: b, c, a sorts to c,
		// b, a.
		Arrays.sort(items, new GenComparator<Named>("name", true));
		assertEquals("c", items[0].name);
		assertEquals("a", items[2].name);
	}

	/**
	 * The public name field is the one the comparator is told by name to sort on.
	 */
	public static class Named {
		public String name;

		Named(String name) {
			this.name = name;
		}
	}
}
