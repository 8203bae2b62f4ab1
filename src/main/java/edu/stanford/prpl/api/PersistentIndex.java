package edu.stanford.prpl.api;

import java.util.Calendar;
import java.util.Set;

/**
 * An index of entries by key that is kept on disk.
 */
public interface PersistentIndex<K, E> {

	String getIndexName();

	E getEntry(Object key);

	void updateIndex(Object key, Object entry);

	void remove(Object key);

	void clearIndex();

	Set<K> keySet();

	Set<E> entrySet();

	Calendar lastModified();

	boolean isModifiedSince(Calendar calendar);

	void setModifiedDate(Calendar calendar);

	/**
	 * Writes pending changes to disk.
	 */
	void persist();

	void close();
}
