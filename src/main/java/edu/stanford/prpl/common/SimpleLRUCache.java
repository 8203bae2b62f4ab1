package edu.stanford.prpl.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries that drops the least recently used one when full. Safe to
 * share between threads.
 */
public class SimpleLRUCache<K, V> {

	private final Map<K, V> map;

	public SimpleLRUCache(final int maxSize) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}
}
