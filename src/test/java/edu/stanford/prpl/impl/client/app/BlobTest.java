/*
 * Covers blob storage through one signed-in client that all tests share, created before the class
 * and closed after it. Whole and ranged writes and reads are checked, along with the derived size,
 * MIME type and SHA-1 hash. Blobs are placed on a chosen blob server device or copied from another
 * blob or a file URL. Download URLs are built from read tickets. The blob server must refuse
 * missing tickets, tickets with the wrong right and tickets for another blob.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.app.common.ResourceUtil;
import edu.stanford.prpl.common.util.HashUtils;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.security.BlobTicket;
import edu.stanford.prpl.stubs.StandIns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BlobTest {

	static PRPLAppClientImpl client;

	@BeforeClass
	public static void signIn() throws Exception {
		StandIns.startAll();
		client = (PRPLAppClientImpl) PRPLAppClientImpl.newInstance();
	}

	@AfterClass
	public static void signOut() {
		client.close();
	}

	@Test
	public void blobIsWrittenAndReadBack() throws Exception {
		byte[] text = "<html><body>hello blob</body></html>".getBytes(StandardCharsets.UTF_8);
		BlobResource blob = client.createBlobResource();
		PRPLObjectManager.BlobManager blobs = client.prplObjectManager.getBlobManager();
		assertTrue(blobs.setResourceBlob(blob.getURI(), new ByteArrayInputStream(text)));

		assertArrayEquals(text, blob.getBlob().readAllBytes());
		assertEquals(text.length, blob.getSize());
		// text/html is expected for this content even though no type was given when it was
		// written.
		assertEquals("text/html", blob.getMimeType());
		assertEquals(HashUtils.streamToSHA1(new ByteArrayInputStream(text)), blob.getContentHash());
		assertTrue(blobs.getResourceBlobCreatedDate(blob.getURI()) > 0);
		assertTrue(client.getAllBlobResourcesByContentHash(blob.getContentHash()).contains(blob));
		assertTrue(client.getResource(blob.getURI()).asBlobResource() != null);

		// a range
		assertTrue(blobs.setResourceBlob(blob.getURI(), 7, "BODY".getBytes()));
		assertEquals("<html><BODY>", new String(blob.getBlob(0, 12)));
		// getResourceBlob takes an offset and a length, so 7 and 4 return just the replaced bytes.
		assertEquals("BODY", new String(blobs.getResourceBlob(blob.getURI(), 7, 4)));
		assertEquals(text.length, blob.getSize());
	}

	@Test
	public void blobOnADeviceOrCopiedFromASource() throws Exception {
		Device server = client.getAllBlobServerDevices()[0];
		assertTrue(server.isBlobServer());
		BlobResource first = client.createBlobResource(server);
		client.prplObjectManager.getBlobManager().setResourceBlob(first.getURI(), new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// Passing the first blob's URI as the source copies its content into the new blob.
		BlobResource copy = client.createBlobResource(server, first.getURI());
		assertArrayEquals(new byte[] { 1, 2, 3 }, copy.getBlob().readAllBytes());

		File file = File.createTempFile("blob", ".bin");
		Files.write(file.toPath(), new byte[] { 9, 8 });
		// A file URL also works as a source; its two bytes give size 2.
		BlobResource fromFile = client.createBlobResource(server, file.toURI().toString());
		assertEquals(2, fromFile.getSize());

		BlobTicket ticket = (BlobTicket) fromFile.getTicket("R");
		// The read ticket lists the chosen server first among its blob server URLs.
		assertEquals(server.getServerURL().toString(), ticket.getBlobServerURLs().get(0));
		String download = ResourceUtil.getDownloadURL(fromFile);
		// The download URL passes the ticket as the blobTicket parameter of the server's /blob
		// path, and fetching it returns the file's bytes.
		assertTrue(download.startsWith("http://127.0.0.1:" + server.getServerURL().getPort() + "/blob?blobTicket="));
		assertArrayEquals(new byte[] { 9, 8 }, new URL(download).openStream().readAllBytes());
	}

	@Test
	public void blobServerRefusesMissingAndWrongTickets() throws Exception {
		BlobResource blob = client.createBlobResource();
		PRPLObjectManager.BlobManager blobs = client.prplObjectManager.getBlobManager();
		blobs.setResourceBlob(blob.getURI(), new ByteArrayInputStream(new byte[] { 5 }));
		URL server = client.getAllBlobServerDevices()[0].getServerURL();
		try {
			// A null ticket is refused with the exact message "No blob ticket".
			blobs.getResourceBlob(server, blob.getURI(), null);
			fail("read without a ticket");
		} catch (ClientException e) {
			assertEquals("No blob ticket", e.getMessage());
		}
		try {
			// A W ticket cannot be used for reading, and the message names the needed right R.
			blobs.getResourceBlob(server, blob.getURI(), blobs.getResourceBlobTicket(blob.getURI(), "W"));
			fail("read with a write ticket");
		} catch (ClientException e) {
			assertTrue(e.getMessage().contains("right R"));
		}
		// A write ticket for a different blob must not overwrite this one; the last assertion
		// shows the content is still the single byte 5.
		BlobResource otherBlob = client.createBlobResource();
		try {
			blobs.setResourceBlob(server, blob.getURI(), new ByteArrayInputStream(new byte[] { 6 }),
					blobs.getResourceBlobTicket(otherBlob.getURI(), "W"));
			fail("written with the ticket of another blob");
		} catch (ClientException e) {
			assertTrue(e.getMessage().contains("Invalid"));
		}
		assertArrayEquals(new byte[] { 5 }, blob.getBlob().readAllBytes());
	}
}
