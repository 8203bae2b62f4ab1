/*
 * Runs the app helpers against the PCBs of the two owners alice and bob that TwoOwners provides:
 * the type wrappers such as Person and Photo, the lookups, sorting and JSON, HTML and RSS output
 * of ResourceUtil, hash-bag intersection across the two PCBs, status charts and
 * ThumbnailGenerator. Each test builds the resources it checks on alice's PCB, and several checks
 * read them back through getResource, so the values seen are those the PCB holds and not only
 * those a wrapper object kept.
 */
package edu.stanford.prpl.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.app.common.resource.type.Account;
import edu.stanford.prpl.app.common.resource.type.Document;
import edu.stanford.prpl.app.common.resource.type.Event;
import edu.stanford.prpl.app.common.resource.type.Location;
import edu.stanford.prpl.app.common.resource.type.Music;
import edu.stanford.prpl.app.common.resource.type.Person;
import edu.stanford.prpl.app.common.resource.type.Photo;
import edu.stanford.prpl.app.common.resource.type.Video;
import edu.stanford.prpl.app.common.util.ThumbnailGenerator;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.impl.client.app.TwoOwners;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.commons.util.Base64;
import org.junit.Test;

public class AppHelpersTest extends TwoOwners {

	@Test
	public void wrappersAddTheirTypeOnce() throws Exception {
		// Wrapping one resource twice, first as created and then as fetched again, must still
		// leave the wrapper's class URI among its types exactly once.
		for (Class<?> wrapper : new Class<?>[] { Person.class, Photo.class, Music.class, Location.class, Event.class,
				Account.class, Document.class, Video.class }) {
			Resource r = alice.createResource();
			wrapper.getConstructor(Resource.class).newInstance(r);
			wrapper.getConstructor(Resource.class).newInstance(alice.getResource(r.getURI()));
			// CLASS_NAME_URI is read by reflection as a static field, so each listed wrapper must
			// declare it public.
			String type = (String) wrapper.getField("CLASS_NAME_URI").get(null);
			// The wrapper's simple name is the assertion message, so a failure names the class.
			assertEquals(wrapper.getSimpleName(), 1, Collections.frequency(Arrays.asList(alice.getResource(r.getURI()).getTypes()), type));
			// Each round removes its resource before the next class is wrapped.
			alice.removeResource(r);
		}
		Music song = new Music(alice.createResource());
		song.setArtist("The Band");
		song.addArtist("Guest");
		Location home = new Location(alice.createResource());
		home.setCity("Palo Alto");
		// setArtist followed by addArtist must keep both values; they are compared as sets so
		// their order does not count.
		assertEquals(new HashSet<Object>(Arrays.asList("The Band", "Guest")),
				new HashSet<Object>(Arrays.asList(new Music(alice.getResource(song.asResource().getURI())).getArtist())));
		assertEquals("Palo Alto", new Location(alice.getResource(home.asResource().getURI())).getCity()[0]);
		assertTrue(ResourceUtil.hasType(song.asResource(), Music.CLASS_NAME_URI));
		// A property the resource lacks gives the string <NONE>, not null.
		assertEquals("<NONE>", ResourceUtil.getStringMetadata(song.asResource(), P + "nothing"));
	}

	@Test
	public void personsFoundAndCreated() {
		// With the last flag false a missing person gives null; with it true the person is created
		// with that full name and then found by it.
		assertNull(ResourceUtil.getPersonByName(alice, "Zed Quux", false));
		Person zed = ResourceUtil.getPersonByName(alice, "Zed Quux", true);
		assertEquals("Zed Quux", zed.getFullName()[0]);
		assertEquals(zed.asResource(), ResourceUtil.getPersonByName(alice, "Zed Quux", false).asResource());
		Person byMail = ResourceUtil.getPersonByEmail(alice, "yan@example.org", true);
		assertEquals(byMail.asResource(), ResourceUtil.getPersonByEmail(alice, "yan@example.org", false).asResource());
		byMail.setFullName("Yan");
		// The name Nobody matches no one, so this match can only come through the email address.
		assertEquals(byMail.asResource(),
				ResourceUtil.getPersonByNamesOrEmails(alice, new String[] { "Nobody" }, new String[] { "yan@example.org" }).asResource());
		// A name holding double quotes must be found both alone and among names, where the email
		// given matches no one.
		Person quoted = ResourceUtil.getPersonByName(alice, "Di \"D\" Doe", true);
		quoted.setEmailAddress("di@example.org");
		assertEquals(quoted.asResource(), ResourceUtil.getPersonByName(alice, "Di \"D\" Doe", false).asResource());
		assertEquals(quoted.asResource(),
				ResourceUtil.getPersonByNamesOrEmails(alice, new String[] { "Di \"D\" Doe" }, new String[] { "x@example.org" }).asResource());

		// With outcount 5 against 1, sortPersons is expected to put byMail first, highest outcount
		// first.
		zed.asResource().setMetadata(P + "outcount", 1);
		byMail.asResource().setMetadata(P + "outcount", 5);
		List<Person> sorted = ResourceUtil.sortPersons(new ArrayList<Person>(Arrays.asList(zed, byMail)));
		assertEquals(byMail, sorted.get(0));

		// The owner's Person is made once: asking again and mapping the owner identity both give
		// the same resource.
		Person self = ResourceUtil.getSelfAsPerson(alice);
		assertTrue(ResourceUtil.isPCBOwner(self));
		assertEquals(self.asResource(), ResourceUtil.getSelfAsPerson(alice).asResource());
		assertEquals(self.asResource(), ResourceUtil.mapIdentityToPerson(alice, alice.getOwnerIdentity()).asResource());
	}

	@Test
	public void jsonAndHtmlOfPersonsAndResources() throws Exception {
		Person quoted = new Person(alice.createResource());
		quoted.asResource().setName("Q");
		quoted.setFullName("Al \"Q\"");
		quoted.setEmailAddress("q@example.org");
		quoted.asResource().setMetadata(P + "outcount", 2);
		Photo face = new Photo(alice.createResource());
		face.setPhotoHttpURL("http://example.org/q.jpg");
		face.setThumbnailHttpURL("http://example.org/q-tn.jpg");
		quoted.setProfilePhoto(face.asResource());

		// The JSON must open with the full name, its inner quotes written backslash-escaped, give
		// the profile photo by its thumbnail URL and carry outcount as outCount.
		String json = ResourceUtil.getJSONForPerson(quoted, false);
		assertTrue(json, json.startsWith("{\"fullName\": [\"Al \\\"Q\\\"\"]"));
		assertTrue(json, json.contains("\"profilePhotoTNURL\":\"http://example.org/q-tn.jpg\""));
		assertTrue(json, json.contains("\"outCount\": 2"));
		String html = ResourceUtil.getHTMLForPerson(quoted);
		assertTrue(html, html.contains("<b>Q</b>") && html.contains("q@example.org") && html.contains("q-tn.jpg"));
		// A null person gets the silhouette picture.
		assertTrue(ResourceUtil.getPersonPicHTML(null).contains("silhouette"));

		Photo shot = new Photo(alice.createResource());
		shot.asResource().addTags("sunset");
		assertTrue(ResourceUtil.isPhoto(shot.asResource()));
		// A tagged photo is shown as posted, with its tags.
		String resourceHtml = ResourceUtil.getHTMLForResource(alice, shot.asResource());
		assertTrue(resourceHtml, resourceHtml.contains("posted a picture") && resourceHtml.contains("sunset"));
	}

	@Test
	public void photosSortedAndShownInPiclens() throws Exception {
		Photo older = new Photo(alice.createResource());
		older.setPhotoHttpURL("http://example.org/older.jpg");
		older.setThumbnailHttpURL("http://example.org/older-tn.jpg");
		// Dating the first photo a day back makes it the older one, so sortPhotos is expected to
		// return the newer first.
		java.util.Calendar past = java.util.Calendar.getInstance();
		past.add(java.util.Calendar.DATE, -1);
		older.asResource().setCreatedDate(past);
		Photo newer = new Photo(alice.createResource());
		assertEquals(Arrays.asList(newer, older), ResourceUtil.sortPhotos(new ArrayList<Photo>(Arrays.asList(older, newer))));
		// Photos are found by their HTTP URL; an unknown URL gives null.
		assertEquals(older.asResource(), ResourceUtil.getPhotoIfExists(alice, "http://example.org/older.jpg"));
		assertNull(ResourceUtil.getPhotoIfExists(alice, "http://example.org/none.jpg"));

		File dir = Files.createTempDirectory("piclens").toFile();
		// Given the path dir/album, the page must point at feed=album.photos.rss and the feed file
		// must be written as dir/album.photos.rss.
		String html = ResourceUtil.getHTMLForPiclensOfPhotos(Arrays.asList(older, newer), "album", new File(dir, "album").getPath());
		assertTrue(html.contains("feed=album.photos.rss"));
		String rss = new String(Files.readAllBytes(new File(dir, "album.photos.rss").toPath()));
		assertTrue(rss, rss.contains("<media:thumbnail url=\"http://example.org/older-tn.jpg\"/>"));
		assertTrue(rss, rss.contains("<media:content url=\"http://example.org/older.jpg\"/>"));
		// Besides the HTTP URLs, the feed must hold a blobfetch link with a prpl_uri parameter.
		assertTrue(rss, rss.contains("blobfetch?prpl_uri="));
		// the blob URL's parameters are joined by escaped ampersands, so the feed is well-formed XML
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "album.photos.rss"));
	}

	@Test
	public void hashBagsStatusTagsAndProtovis() {
		// alice's bag says by its types that it holds hashes of emailAddress, and the contact ties
		// the hash hv-1 to an address.
		Resource bag = alice.createResource();
		bag.addType(P + "HashBag");
		bag.addType(P + "Hash-emailAddress");
		bag.addMetadata(P + "hash", "hv-1");
		Resource contact = alice.createResource();
		contact.addMetadata(P + "emailAddress-hashValue", "hv-1");
		contact.addMetadata(P + "emailAddress", "pat@example.org");
		// bob holds a bag with the same hash hv-1 and shares it with alice.
		Resource bobsBag = bob.createResource();
		bobsBag.addType(P + "Hash-emailAddress");
		bobsBag.addMetadata(P + "hash", "hv-1");
		bobsBag.shareWith(bob.getIdentityByKey("alice"));
		alice.getIdentityByURI("prpl://identity/#bob", true);

		// The property name is expected as it follows Hash- in the type.
		assertTrue(ResourceUtil.getPropertiesWithHashBags(alice).contains("emailAddress"));
		// Intersecting on emailAddress must pair bob with the contact's address, since his hv-1
		// matches the contact's emailAddress-hashValue.
		List<Pair<Identity, String>> common = ResourceUtil.intersect(alice, "emailAddress");
		boolean withBob = false;
		for (Pair<Identity, String> pair : common)
			withBob |= pair.getFirst().getKey().equals("bob") && "pat@example.org".equals(pair.getSecond());
		assertTrue(withBob);

		// Two Status resources with moods 2 and 4.5; moodLevel must then be listed among the
		// status tags.
		for (String mood : new String[] { "2", "4.5" }) {
			Resource status = alice.createResource();
			status.addType(P + "Status");
			status.addMetadata(P + "moodLevel", mood);
		}
		assertTrue(ResourceUtil.getStatusMessageTags(alice).contains(P + "moodLevel"));
		assertTrue(ResourceUtil.isStatus(alice.getAllResourcesByPropertyValue(P + "moodLevel", "2").get(0)));
		// The chart data are expected as the moods divided by the largest: 2 / 4.5 gives
		// 0.44444445 as a float and 4.5 / 4.5 gives 1.0.
		String chart = ResourceUtil.protovisForTag(alice, P + "moodLevel");
		assertTrue(chart, chart.contains("pts = 2") && chart.contains(".data([0.44444445, 1.0])"));
	}

	@Test
	public void thumbnailGeneratorScalesPhotosWithoutOne() throws Exception {
		// A 400 by 200 PNG becomes the blob of two photos, of which only the second already has a
		// thumbnail.
		File png = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// the PCB copies the blob's bytes from the file
		BlobResource big = alice.createBlobResource(alice.getAllBlobServerDevices()[0], png.toURI().toString());
		BlobResource done = alice.createBlobResource(alice.getAllBlobServerDevices()[0], png.toURI().toString());
		new Photo(big);
		new Photo(done).setThumbnail("kept");
		// a photo with no blob is passed over
		new Photo(alice.createResource());

		ThumbnailGenerator.main(new String[0]);

		// After the generator runs, the photo that had no thumbnail must have exactly one.
		Object[] thumb = new Photo(alice.getResource(big.getURI())).getThumbnail();
		assertEquals(1, thumb.length);
		// The thumbnail is a Base64 string of image bytes that ImageIO can read back.
		BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(Base64.decode((String) thumb[0])));
		assertNotNull(scaled);
		// The width goes to 125 with the aspect ratio kept: 125 / 400 = 0.3125, and 200 × 0.3125 =
		// 62.5, which is expected as 63.
		assertEquals(125, scaled.getWidth());
		assertEquals(63, scaled.getHeight());
		// The photo that already had a thumbnail keeps it unchanged.
		assertEquals(Arrays.asList("kept"), Arrays.asList(new Photo(alice.getResource(done.getURI())).getThumbnail()));
	}
}
