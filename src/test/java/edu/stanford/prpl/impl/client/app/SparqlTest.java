/*
 * Runs SPARQL through the app client against the two owners' PCBs that `TwoOwners` signs in for
 * the class, as `alice` and `bob`. Tests build songs with `song`, read rows through the `Solution`
 * getters, and remove the resources they created before returning. A further test drives
 * `ResourceUtil`, whose helpers are checked only through what they return for resources made here.
 */
package edu.stanford.prpl.impl.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.app.common.ResourceUtil;
import edu.stanford.prpl.app.common.resource.type.Person;
import edu.stanford.prpl.app.common.resource.type.Photo;
import edu.stanford.prpl.impl.client.ClientException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.junit.Test;

public class SparqlTest extends TwoOwners {

	/**
	 * Gives each song the name, the Song type and an integer rating that the queries below match
	 * and filter on.
	 */
	private static Resource song(PRPLAppClientImpl client, String name, int rating) {
		Resource r = client.createResource();
		r.setName(name);
		r.addType(P + "Song");
		r.addMetadata(P + "rating", rating);
		return r;
	}

	/**
	 * Collects the URI bound to `var` in every remaining row. Using a set means duplicate rows
	 * count once.
	 */
	private static Set<String> uris(QueryResultIterator it, String var) {
		Set<String> uris = new HashSet<String>();
		while (it.hasNext())
			uris.add(it.next().getResource(var).getURI());
		return uris;
	}

	@Test
	public void selectFilterBindingAndRdf() {
		Resource good = song(alice, "good", 5);
		Resource bad = song(alice, "bad", 2);
		// The filter keeps ratings above 3: good (5) passes and bad (2) does not. Exactly one row
		// is expected, so no other song at alice's PCB may be rated above 3.
		String query = "SELECT ?s ?rating ?name WHERE { ?s rdf:type prpl:Song . ?s prpl:rating ?rating . ?s prpl:name ?name FILTER (?rating > 3) }";
		QueryResultIterator it = alice.runQuery(query);
		assertTrue(it.hasNext());
		QueryResultIterator.Solution s = it.next();
		assertEquals(good, s.getResource("s"));
		assertEquals(5, s.get("rating"));
		assertEquals("good", s.getString("name"));
		assertFalse(it.hasNext());

		QueryResultIterator all = alice.runQuery("SELECT ?s ?rating WHERE { ?s rdf:type prpl:Song . ?s prpl:rating ?rating }");
		QueryResultIterator.Solution badRow = null;
		while (all.hasNext()) {
			QueryResultIterator.Solution row = all.next();
			if (bad.equals(row.getResource("s")))
				badRow = row;
		}
		// Passing an earlier row narrows the query to that row's bindings, leaving only bad's
		// single row with rating 2.
		QueryResultIterator narrowed = alice.runQuery("SELECT ?s ?rating WHERE { ?s rdf:type prpl:Song . ?s prpl:rating ?rating }", badRow);
		assertEquals(2, narrowed.next().get("rating"));
		assertFalse(narrowed.hasNext());

		String rdf = alice.prplObjectManager.getQueryManager().runQuery(
				"CONSTRUCT { ?s prpl:rating ?r } WHERE { ?s rdf:type prpl:Song . ?s prpl:rating ?r }", "N-TRIPLE");
		Model model = ModelFactory.createDefaultModel().read(new StringReader(rdf), null, "N-TRIPLE");
		assertTrue(model.contains(model.createResource(good.getURI()), model.createProperty(P + "rating")));
		assertTrue(model.contains(model.createResource(bad.getURI()), model.createProperty(P + "rating")));

		try {
			alice.runQuery("SELECT ?s WHERE { ?s rdf:type }");
			fail("malformed query ran");
		} catch (ClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 1"));
		}
		alice.removeResource(good);
		alice.removeResource(bad);
	}

	@Test
	public void queryAtAFriendsPcbSeesWhatHeShares() {
		Resource shared = song(bob, "shared", 4);
		Resource kept = song(bob, "kept", 4);
		shared.shareWith(bob.getIdentityByKey("alice"));
		// `runQueryOn` runs at bob's PCB with alice's rights, so only the song shared with alice
		// is seen. Bob's own query sees both songs.
		Set<String> seen = uris(alice.runQueryOn("SELECT ?s WHERE { ?s rdf:type prpl:Song }", alice.getIdentityByKey("bob")), "s");
		assertTrue(seen.contains(shared.getURI()));
		assertFalse(seen.contains(kept.getURI()));
		assertTrue(uris(bob.runQuery("SELECT ?s WHERE { ?s rdf:type prpl:Song }"), "s").contains(kept.getURI()));
		bob.removeResource(shared);
		bob.removeResource(kept);
	}

	@Test
	public void resourceUtilHelpersBySparql() {
		Person dana = new Person(alice.createResource());
		dana.setFullName("Dana");
		dana.setEmailAddress("dana@example.org");
		Resource mine = alice.createResource();
		mine.addMetadata(P + "emailHashValue", "h-dana");
		dana.setHashEmailAddress(mine);
		Resource bobs = alice.createResource();
		bobs.addMetadata(P + "emailHashValue", "h-dana");
		// Both hash resources carry the same `emailHashValue`, and `bobs` names bob as its owner.
		// So `findCommonContacts` is expected to list dana once under bob's identity.
		bobs.setMetadata(P + "owner", alice.getIdentityByKey("bob"));

		Map<Identity, List<Person>> common = ResourceUtil.findCommonContacts(alice);
		List<Person> withBob = common.get(alice.getIdentityByKey("bob"));
		assertEquals(1, withBob.size());
		assertEquals(dana.asResource(), withBob.get(0).asResource());

		List<Resource> persons = new ArrayList<Resource>();
		for (Person p : ResourceUtil.getAllPersons(alice))
			persons.add(p.asResource());
		assertTrue(persons.contains(dana.asResource()));

		Photo photo = new Photo(alice.createResource());
		List<Resource> photos = new ArrayList<Resource>();
		for (Photo p : ResourceUtil.getAllPhotos(alice))
			photos.add(p.asResource());
		assertTrue(photos.contains(photo.asResource()));
		// Wrapping a resource as a `Photo` is enough for `getAllPhotos` to find it, and a `Person`
		// is not mistaken for one.
		assertFalse(photos.contains(dana.asResource()));
		for (Resource r : new Resource[] { dana.asResource(), mine, bobs, photo.asResource() })
			alice.removeResource(r);
	}
}
