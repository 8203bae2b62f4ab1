/*
 * Exercises the app client's object API across two sessions: `client` writes resources, groups,
 * identities, devices and batches, and `other`, signed in as the same owner, reads them back so
 * the assertions check what the PCB stored. Both clients are built once in `signIn` and closed in
 * `signOut`, so all tests share their sessions and the objects left behind by earlier tests. The
 * `Dumb*Impl` classes are built from a URI and an object manager, and the tests use them to check
 * that the same data is reachable without the client's own objects.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.stanford.prpl.api.BatchRequest;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.DumbDeviceImpl;
import edu.stanford.prpl.impl.DumbGroupImpl;
import edu.stanford.prpl.impl.DumbIdentityImpl;
import edu.stanford.prpl.impl.DumbResourceImpl;
import edu.stanford.prpl.stubs.StandIns;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectsTest {

	/**
	 * Namespace prefix joined to local names to form property and type URIs. For example, `P +
	 * "note"` is the property that carries the notes.
	 */
	static final String P = "http://prpl.stanford.edu/#";

	static PRPLAppClientImpl client;

	/** a second client, so that reads come from the PCB and not from the first one's cache */
	static PRPLAppClientImpl other;

	@BeforeClass
	public static void signIn() throws Exception {
		// Must run before either client is built, because both constructors sign in as they are
		// made.
		StandIns.startAll();
		// The no-argument factory signs in from properties. The tests later expect its owner
		// identity to have the key "alice".
		client = (PRPLAppClientImpl) PRPLAppClientImpl.newInstance();
		other = new PRPLAppClientImpl("alice", "alice-secret");
	}

	@AfterClass
	public static void signOut() {
		client.close();
		other.close();
	}

	/**
	 * Turns an object array into a list of URIs so the assertions compare by URI. The cast needs
	 * an array whose runtime type is a `PRPLObject` array, which is why callers pass `toArray(new
	 * Resource[0])`; a plain `Object[]` would throw `ClassCastException` even if its elements were
	 * `PRPLObject`s.
	 */
	static List<String> uris(Object[] objects) {
		return Arrays.asList(URIUtils.getPRPLObjectURIs((edu.stanford.prpl.api.PRPLObject[]) objects));
	}

	@Test
	public void resourceMetadataIsKeptAtThePCB() {
		Resource friend = client.createResource();
		Resource r = client.createResource();
		Calendar when = Calendar.getInstance();
		// A fixed millisecond value, so the value read back can be compared exactly.
		when.setTimeInMillis(1300000000000L);
		r.setName("Trip");
		r.addType(P + "Event");
		// "summer" is given twice, and the check below expects two tags, so the duplicate does not
		// add a second tag.
		r.addTags("summer", "summer", "beach");
		// One call stores four values of different kinds under one property: a string, an int, a
		// `Calendar` and a `Resource`. All four are read back below as one list.
		r.addMetadata(P + "note", "first", 42, when, friend);
		r.addMetadata(new Pair<String, Object>(P + "rating", 4.5));
		r.addMetadata(P + "seen", new Date(1300000000000L));
		assertEquals("Trip", r.getName());

		// Read through the second client so the values come from the PCB.
		Resource again = other.getResource(r.getURI());
		assertEquals("Trip", again.getName());
		assertTrue(Arrays.asList(again.getTypes()).contains(P + "Event"));
		assertEquals(2, again.getTags().length);
		List<Object> notes = Arrays.asList(again.getMetadata(P + "note"));
		assertTrue(notes.contains("first"));
		assertTrue(notes.contains(42));
		assertTrue(notes.contains(friend));
		// The `Calendar` is compared by `getTimeInMillis` rather than `equals`, so only the
		// instant has to survive the round trip.
		for (Object note : notes)
			if (note instanceof Calendar)
				assertEquals(1300000000000L, ((Calendar) note).getTimeInMillis());
		// The `Date` stored under "seen" comes back as a `Calendar`, as the cast shows.
		assertEquals(1300000000000L, ((Calendar) again.getMetadata(P + "seen", 0)).getTimeInMillis());
		assertEquals(4.5, again.getMetadata(P + "rating", 0));
		assertEquals("alice", again.getOwner().getKey());
		assertTrue(again.isOwn());
		assertNotNull(again.getCreatedDate());
		assertTrue(Arrays.asList(again.getMetadataProperties()).contains(P + "note"));
		assertTrue(uris(client.getAllResourcesFrom(client.getOwnerIdentity()).toArray(new Resource[0])).contains(r.getURI()));
		// The list must be exactly `[r]`, so no other resource may hold the note "first" at this
		// point.
		assertEquals(Arrays.asList(r), client.getAllResourcesByPropertyValue(P + "note", "first"));

		// Removes two of the four note values, leaving the `Calendar` and `friend`, hence the
		// length of 2 checked next.
		r.removeMetadata(P + "note", 42, "first");
		r.removeMetadata(new Pair<String, Object>(P + "rating", 4.5));
		assertEquals(2, other.getResource(r.getURI()).getMetadata(P + "note").length);
		assertEquals(0, other.getResource(r.getURI()).getMetadata(P + "rating").length);

		// Writes made through a wrapper on `other`'s object manager must be visible through a
		// fresh wrapper on `client`'s manager.
		DumbResourceImpl dumb = new DumbResourceImpl(r.getURI(), other.prplObjectManager);
		dumb.setName("Trip 2");
		dumb.addMetadata(P + "note", 7L);
		dumb.removeType(P + "Event");
		assertEquals("Trip 2", new DumbResourceImpl(r.getURI(), client.prplObjectManager).getName());
		assertTrue(Arrays.asList(dumb.getMetadata(P + "note")).contains(7L));
		// Tags are sorted first because their order is not part of what is checked.
		assertArrayEquals(new String[] { "beach", "summer" }, sorted(dumb.getTags()));
		assertFalse(Arrays.asList(dumb.getTypes()).contains(P + "Event"));
		assertTrue(dumb.isOwn());
		// Creation times are compared in whole seconds, so readings that differ only below a
		// second still match. For example, 1300000000123 and 1300000000999 both divide to
		// 1300000000.
		assertEquals(r.getCreatedDate().getTimeInMillis() / 1000, dumb.getCreatedDate().getTimeInMillis() / 1000);

		client.removeResource(r);
		assertFalse(client.getAllResourcesFrom(client.getOwnerIdentity()).contains(r));
	}

	/**
	 * Sorts in place and returns the same array it was given.
	 */
	private static String[] sorted(String[] values) {
		Arrays.sort(values);
		return values;
	}

	@Test
	public void sharingDecidesWhoMayAccess() {
		Resource r = client.createResource();
		// With `true` the lookup creates the identity if it is unknown. `identitiesByKeyAndUri`
		// shows that `false` gives null instead.
		Identity bob = client.getIdentityByURI(URIUtils.getIdentityURI("bob"), true);
		Identity carol = client.getIdentityByURI(URIUtils.getIdentityURI("carol"), true);
		Group hikers = client.createGroup("hikers");
		// Carol is never shared with directly, so her access below comes only from her membership
		// of `hikers`.
		hikers.addMember(carol);
		assertFalse(r.canAccess(bob));
		assertFalse(r.canAccess(carol));

		r.shareWith(bob);
		r.shareWith(hikers);
		assertTrue(r.canAccess(bob));
		assertTrue(r.canAccess(carol));
		assertTrue(r.canAccess(hikers));
		// The sharing lists hold only direct shares: bob among the identities, `hikers` among the
		// groups, and carol in neither.
		assertEquals(Arrays.asList(bob.getURI()), uris(r.getSharingIdentities()));
		assertEquals(Arrays.asList(hikers.getURI()), uris(r.getSharingGroups()));
		assertTrue(client.getAllResourcesSharedWithIdentity(bob).contains(r));
		assertEquals(Arrays.asList(r), client.getAllResourcesSharedWithGroup(hikers));

		r.unshareWith(bob);
		assertFalse(r.canAccess(bob));
		// Making the resource public restores bob's access after the unshare and also grants the
		// friends group.
		r.makePublic();
		assertTrue(r.canAccess(bob));
		assertTrue(r.canAccess(client.getFriendsGroup()));
		// Making the resource private also drops the group shares, so carol loses access and no
		// sharing groups remain.
		r.makePrivate();
		assertFalse(r.canAccess(bob));
		assertFalse(r.canAccess(carol));
		assertEquals(0, r.getSharingGroups().length);
		client.removeGroup(hikers);
	}

	@Test
	public void groupsHoldMembers() {
		Identity bob = client.getIdentityByKey("bob");
		Identity dave = client.getIdentityByURI(URIUtils.getIdentityURI("dave"), true);
		Group climbers = client.createGroup("climbers");
		// `addMember` takes several identities at once. After dave is removed, bob is the only
		// member, which the checks below rely on.
		climbers.addMember(bob, dave);
		climbers.removeMember(dave);
		climbers.addMetadata(P + "motto", "up");
		climbers.addTags("red", "blue");

		Group again = other.getGroupByName("climbers");
		// Groups fetched through different clients compare equal.
		assertEquals(climbers, again);
		assertEquals("climbers", again.getName());
		assertEquals(Arrays.asList(bob.getURI()), uris(again.getMembers()));
		assertTrue(again.isMember(bob));
		assertFalse(again.isMember(dave));
		assertEquals("up", again.getMetadata(P + "motto", 0));
		assertEquals(climbers, other.getGroupByURI(climbers.getURI()));
		assertTrue(uris(other.getAllGroups()).containsAll(Arrays.asList(climbers.getURI(), client.getPublicGroup().getURI())));
		assertEquals("FRIENDS", client.getFriendsGroup().getName());

		DumbGroupImpl dumb = new DumbGroupImpl(climbers.getURI(), client.prplObjectManager);
		// A group is not shared until `shareGroupWithMembers` is called on it.
		assertFalse(client.prplObjectManager.getGroupManager().isSharedGroup(climbers.getURI()));
		dumb.shareGroupWithMembers();
		assertTrue(client.prplObjectManager.getGroupManager().isSharedGroup(climbers.getURI()));
		assertTrue(dumb.isMember(bob));
		assertEquals(1, dumb.getMembers().length);
		assertArrayEquals(new String[] { "blue", "red" }, sorted(dumb.getTags()));

		// `removeGroup` reports `true` on success, and afterwards a lookup by URI gives null.
		assertTrue(client.removeGroup(climbers));
		assertNull(client.getGroupByURI(climbers.getURI()));
	}

	@Test
	public void identitiesByKeyAndUri() {
		String erinURI = URIUtils.getIdentityURI("erin");
		// With `false`, an unknown URI gives null and no identity is created.
		assertNull(client.getIdentityByURI(erinURI, false));
		Identity erin = client.getIdentityByURI(erinURI, true);
		assertEquals("erin", erin.getKey());
		assertEquals(erin, client.getIdentityByKey("erin"));
		erin.setName("Erin");
		erin.addMetadata(P + "city", "Palo Alto");
		erin.addTags("runner");
		Group runners = client.createGroup("runners");
		runners.addMember(erin);

		Identity again = other.getIdentityByURI(erinURI, false);
		assertEquals("Erin", again.getName());
		assertEquals("Palo Alto", again.getMetadata(P + "city", 0));
		// Membership is visible from the identity's side too: erin's groups list `runners`.
		assertEquals(Arrays.asList(runners.getURI()), uris(again.getGroups()));
		assertTrue(uris(other.getAllIdentities()).contains(erinURI));
		DumbIdentityImpl dumb = new DumbIdentityImpl(erinURI, other.prplObjectManager);
		assertEquals("Erin", dumb.getName());
		assertEquals(1, dumb.getGroups().length);
		assertArrayEquals(new String[] { "runner" }, dumb.getTags());
		assertEquals(URIUtils.getIdentityURI("alice"), client.prplObjectManager.getOwnerDefaultIdentity().getURI());

		// The identity is removed before the group that still lists it as a member.
		client.removeIdentity(erin);
		assertNull(client.getIdentityByURI(erinURI, false));
		client.removeGroup(runners);
	}

	@Test
	public void devicesAndTheirRoles() throws Exception {
		Device pcb = client.getDevice("pcb");
		assertTrue(uris(client.getAllDevices()).contains(pcb.getURI()));
		assertEquals("pcb", pcb.getName());
		// The device named "pcb" reports the PCB role but not the cache role.
		assertTrue(pcb.isPCB());
		assertFalse(pcb.isCache());
		assertEquals(StandIns.startAll().get("alice").getApiURL(), pcb.getServerURL());
		assertTrue(new DumbDeviceImpl(pcb.getURI(), client.prplObjectManager).isPCB());
		// The loop passes trivially if there are no blob servers.
		for (Device blob : client.getAllBlobServerDevices())
			assertTrue(blob.isBlobServer());

		Device current = client.getCurrentDevice();
		assertEquals("laptop", current.getName());
		assertEquals(URIUtils.getDeviceURI("alice", "laptop"), current.getURI());
		assertTrue(current.isPCB());
		// The current device, named "laptop", also reports the PCB role, and the test expects its
		// server URL on port 49910.
		assertEquals(49910, current.getServerURL().getPort());
	}

	@Test
	public void batchesAndTransactions() {
		Resource r = client.createResource();
		BatchRequest batch = new BatchRequest();
		// A batch holds method names with their arguments. `executeBatch` returns one result per
		// request, in order, so the two setters yield `[true, true]`.
		batch.addRequest("prpl.setResourceName", r.getURI(), "batched");
		batch.addRequest("prpl.addResourceTags", r.getURI(), new String[] { "one" });
		assertEquals(Arrays.asList(true, true), client.executeBatch(batch));
		BatchRequest second = new BatchRequest();
		second.addRequest("prpl.getResourceName", r.getURI());
		// The object manager can run a batch too, and here it returns the value read by the
		// getter.
		assertEquals(Arrays.asList("batched"), client.prplObjectManager.executeBatch(second));

		Identity frank = client.getIdentityByURI(URIUtils.getIdentityURI("frank"), true);
		// Between `beginBatch` and `commitBatch`, writes are held back: `other` still sees
		// "batched" until the commit.
		assertTrue(r.beginBatch());
		frank.beginBatch();
		r.setName("renamed");
		r.addMetadata(P + "count", 3);
		r.addTags("two");
		frank.setName("Frank");
		assertEquals("batched", other.getResource(r.getURI()).getName());
		assertTrue(r.commitBatch());
		frank.commitBatch();
		Resource again = other.getResource(r.getURI());
		assertEquals("renamed", again.getName());
		assertEquals(3, again.getMetadata(P + "count", 0));
		// Two tags: "one" from the explicit batch and "two" from the held-back one.
		assertEquals(2, again.getTags().length);
		assertEquals("Frank", other.getIdentityByKey("frank").getName());

		assertTrue(r.beginTransaction());
		r.setName("tentative");
		// Rollback undoes the pending name both at the PCB and in the local object, so both still
		// read "renamed".
		assertTrue(r.rollbackTransaction());
		assertEquals("renamed", other.getResource(r.getURI()).getName());
		assertEquals("renamed", r.getName());
		r.beginTransaction();
		r.setName("final");
		assertTrue(r.commitTransaction());
		assertEquals("final", other.getResource(r.getURI()).getName());
		client.removeResource(r);
	}
}
