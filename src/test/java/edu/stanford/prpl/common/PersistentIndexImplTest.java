/*
 * Checks that PersistentIndexImpl keeps its entries and modified date on disk. One instance
 * writes, removes, stamps and closes the index. A second instance opened with the same folder and
 * name must see exactly that state. Clearing then empties it and marks it modified after the
 * stamp.
 */
package edu.stanford.prpl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

public class PersistentIndexImplTest {

	@Test
	public void entriesAndDateSurviveClosingAndOpening() throws Exception {
		String dir = Files.createTempDirectory("pindex").toString();
		PersistentIndexImpl<String, String> index = new PersistentIndexImpl<String, String>(dir, "friends");
		index.updateIndex("bob", "Bob");
		index.updateIndex("carol", "Carol");
		index.remove("carol");
		Calendar stamp = Calendar.getInstance();
		stamp.setTimeInMillis(1234567000L);
		index.setModifiedDate(stamp);
		index.close();

		PersistentIndexImpl<String, String> reopened = new PersistentIndexImpl<String, String>(dir, "friends");
		assertEquals("Bob", reopened.getEntry("bob"));
		assertNull(reopened.getEntry("carol"));
		assertEquals(1, reopened.keySet().size());
		assertEquals(1234567000L, reopened.lastModified().getTimeInMillis());
		// lastModified equals the stamp here, and isModifiedSince returns false, so an equal date
		// does not count as modified.
		assertFalse(reopened.isModifiedSince(stamp));

		reopened.clearIndex();
		assertTrue(reopened.entrySet().isEmpty());
		// clearIndex moves the modified date past the 1234567000 ms stamp.
		assertTrue(reopened.isModifiedSince(stamp));
		reopened.close();
		assertTrue(new File(dir).isDirectory());
	}
}
