/*
 * Checks the directory client, the directory entry cache and the entries built for the current
 * device. The expected URLs come from the map of `PCBStub` by key returned by `StandIns.startAll`.
 * An entry is a map of string properties, such as `DirectoryCommon.PCB_SERVER_API_URL`, stored
 * under an identity URI.
 */
package edu.stanford.prpl.impl.client.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.CurrentDeviceImpl;
import edu.stanford.prpl.impl.directory.DirectoryCommon;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.stubs.PCBStub;
import edu.stanford.prpl.stubs.StandIns;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class DirectoryTest {

	private static Map<String, PCBStub> pcbs;

	@BeforeClass
	public static void startStandIns() throws Exception {
		pcbs = StandIns.startAll();
	}

	@Test
	public void entriesAreKeptListedAndRemoved() throws Exception {
		DirectoryClient dir = DirectoryClient.getGlobalDirectoryServiceClient();
		// Bob's directory entry must point at the API URL of bob's stub.
		assertEquals(pcbs.get("bob").getApiURL().toString(),
				dir.getEntry(URIUtils.getIdentityURI("bob")).get(DirectoryCommon.PCB_SERVER_API_URL));

		Map<String, String> carol = new HashMap<String, String>();
		// Carol's entry points at alice's API URL, which makes the two of them aliases below.
		carol.put(DirectoryCommon.PCB_SERVER_API_URL, pcbs.get("alice").getApiURL().toString());
		carol.put(DirectoryCommon.IDENTITY_KEY, "carol");
		assertTrue(dir.updateEntry(URIUtils.getIdentityURI("carol"), carol));
		assertTrue(Arrays.asList(dir.getAllKeys()).contains(URIUtils.getIdentityURI("carol")));
		// Keys and entries come back in equal numbers.
		assertEquals(dir.getAllKeys().length, dir.getAllEntries().length);

		// carol lives on alice's PCB, so they are aliases of one another
		List<Set<Map<String, String>>> aliases = dir.findAliases("alice", "bob", URIUtils.getIdentityURI("carol"));
		assertEquals(2, aliases.size());
		// Groups are keyed by shared API URL. The group with alice's URL holds alice and carol, so
		// its expected size is 2; bob's group has size 1.
		for (Set<Map<String, String>> group : aliases)
			assertEquals(group.iterator().next().get(DirectoryCommon.PCB_SERVER_API_URL).equals(pcbs.get("alice").getApiURL().toString()) ? 2 : 1, group.size());

		assertTrue(dir.removeEntry(URIUtils.getIdentityURI("carol")));
		assertNull(dir.getEntry(URIUtils.getIdentityURI("carol")));
		assertFalse(dir.removeEntry(URIUtils.getIdentityURI("carol")));
		// Called with no keys, the batch lookup gives null.
		assertNull(dir.getEntries());
		// carol has no entry now, so she is no alias of anyone
		assertEquals(2, dir.findAliases("alice", "bob", "carol").size());

		// with no directory to answer, a batch lookup fails as a whole
		DirectoryClient unreachable;
		try (ServerSocket free = new ServerSocket(0)) {
			// Binding port 0 picks a free port, and the socket is closed at once, so nothing is
			// listening there when the client calls.
			unreachable = new DirectoryClient(new URL("http://127.0.0.1:" + free.getLocalPort() + "/"), "prpl-directory");
		}
		assertNull(unreachable.getEntries(URIUtils.getIdentityURI("alice")));
		assertNull(unreachable.findAliases("alice"));
	}

	@Test
	public void entryCacheGivesTheUrlsOfAKey() {
		PRPLDirectoryEntryCache cache = PRPLDirectoryEntryCache.getInstance();
		// The cache resolves URLs both by key and by identity URI. For an unknown key both lookups
		// give null.
		assertEquals(pcbs.get("bob").getApiURL(), cache.getPcbURL("bob"));
		assertEquals(pcbs.get("bob").getLoginURL(), cache.getLoginURL(URIUtils.getIdentityURI("bob"), true));
		assertEquals(pcbs.get("bob").getApiURL().toString(), cache.getEntryValue(DirectoryCommon.PCB_SERVER_API_URL, "bob"));
		assertNull(cache.getPcbURL("nobody"));
		assertNull(cache.getLoginURL("nobody", true));
	}

	@Test
	public void entriesForTheCurrentDevice() throws Exception {
		Map<String, String> global = DirectoryCommon.getGlobalDirectoryEntry();
		assertEquals("alice", global.get(DirectoryCommon.IDENTITY_KEY));
		// The global entry describes the current device: key alice and an API URL ending in port
		// 49910 and the `/prpl/` path.
		assertTrue(global.get(DirectoryCommon.PCB_SERVER_API_URL).endsWith(":49910/prpl/"));
		Map<String, String> personal = DirectoryCommon.getPersonalDirectoryEntry(CurrentDeviceImpl.getCurrentDevice());
		assertEquals(URIUtils.getDeviceURI("alice", "laptop"), personal.get("http://prpl.stanford.edu/#prplURI"));
		// The role value includes a trailing space and is compared exactly.
		assertEquals("PCB ", personal.get("http://prpl.stanford.edu/#role"));
	}
}
