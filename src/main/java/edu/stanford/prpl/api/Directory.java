package edu.stanford.prpl.api;

/**
 * A directory of entries keyed by identity URI.
 */
public interface Directory<E> {

	E getEntry(String key);

	E[] getEntries(Object... keys);

	Object[] getAllEntries();

	Object[] getAllKeys();

	boolean updateEntry(String key, E entry);

	boolean removeEntry(String key);
}
