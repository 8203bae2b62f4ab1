package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.BatchRequest;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.TypeValuePairUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the metadata of an object by property URI. A property not yet cached is fetched once from
 * the PCB through the object's manager. Between beginBatch and commitBatch the changes are queued
 * in batchRequest and sent together.
 */
public abstract class CachedPRPLObjectImpl extends PRPLObjectImpl {

	protected boolean isBatch = false;

	protected BatchRequest batchRequest;

	private Map<String, Set<Object>> metadataCache = new HashMap<String, Set<Object>>();

	private boolean allPropertiesFetched = false;

	protected CachedPRPLObjectImpl(String objectURI, PRPLObjectManager objectManager) {
		super(objectURI, objectManager);
	}

	public boolean beginBatch() {
		isBatch = true;
		batchRequest = new BatchRequest();
		return true;
	}

	/**
	 * Sends the queued requests in one call and drops the cache, since the batch changed the
	 * object at the PCB.
	 */
	public boolean commitBatch() {
		if (!isBatch)
			return false;
		isBatch = false;
		prplObjectManager.executeBatch(batchRequest);
		batchRequest = null;
		refresh();
		return true;
	}

	public synchronized boolean refresh() {
		metadataCache.clear();
		allPropertiesFetched = false;
		return true;
	}

	/**
	 * Queues methodName for this object. The arguments are either pairs of property and value, or
	 * a property followed by its values; values go as the type/value pairs that the direct calls
	 * send.
	 */
	protected void addToBatch(String methodName, Object... args) {
		if (args.length > 0 && args[0] instanceof Pair) {
			List<Object[]> pairs = new ArrayList<Object[]>();
			for (Object arg : args) {
				Pair<?, ?> pair = (Pair<?, ?>) arg;
				pairs.add(new Object[] { TypeValuePairUtil.toTypeValuePair(pair.getFirst()),
						TypeValuePairUtil.toTypeValuePair(pair.getSecond()) });
			}
			batchRequest.addRequest(methodName, objectURI, pairs);
			return;
		}
		List<String[]> values = new ArrayList<String[]>();
		for (int i = 1; i < args.length; i++) {
			Object[] group = args[i] instanceof Object[] ? (Object[]) args[i] : new Object[] { args[i] };
			for (Object value : group) {
				values.add(TypeValuePairUtil.toTypeValuePair(value));
			}
		}
		batchRequest.addRequest(methodName, objectURI, args[0], values);
	}

	protected Object[] getCachedMetadata(String propertyURI) {
		return getCachedMetadataInSet(propertyURI).toArray();
	}

	protected Object getCachedMetadata(String propertyURI, int index) {
		Object[] values = getCachedMetadata(propertyURI);
		return index < values.length ? values[index] : null;
	}

	/**
	 * @return the values as an array whose runtime type is componentType[]
	 */
	protected Object[] getCachedMetadata(String propertyURI, Class<?> componentType) {
		Set<Object> values = getCachedMetadataInSet(propertyURI);
		return values.toArray((Object[]) Array.newInstance(componentType, values.size()));
	}

	protected synchronized Set<Object> getCachedMetadataInSet(String propertyURI) {
		Set<Object> values = metadataCache.get(propertyURI);
		if (values == null) {
			values = new LinkedHashSet<Object>();
			Object[] fetched = fetchMetadata(propertyURI);
			if (fetched != null)
				values.addAll(Arrays.asList(fetched));
			metadataCache.put(propertyURI, values);
		}
		return values;
	}

	/**
	 * @return the properties the object has at the PCB and those cached here
	 */
	protected synchronized Set<String> getCachedMetadataProperties() {
		if (!allPropertiesFetched && prplObjectManager != null && this instanceof Resource) {
			String[] properties = prplObjectManager.getResourceManager().getResourceMetadataProperties(objectURI);
			for (String property : properties) {
				getCachedMetadataInSet(property);
			}
			allPropertiesFetched = true;
		}
		Set<String> properties = new LinkedHashSet<String>();
		for (Map.Entry<String, Set<Object>> entry : metadataCache.entrySet()) {
			if (!entry.getValue().isEmpty())
				properties.add(entry.getKey());
		}
		return properties;
	}

	protected synchronized void addCacheMetadata(String propertyURI, Object... values) {
		getCachedMetadataInSet(propertyURI).addAll(Arrays.asList(values));
	}

	protected synchronized void removeCacheMetadata(String propertyURI, Object... values) {
		getCachedMetadataInSet(propertyURI).removeAll(Arrays.asList(values));
	}

	protected synchronized void setCachedMetadata(String propertyURI, Object... values) {
		metadataCache.put(propertyURI, new LinkedHashSet<Object>(Arrays.asList(values)));
	}

	private Object[] fetchMetadata(String propertyURI) {
		if (prplObjectManager == null)
			return null;
		if (this instanceof Resource)
			return prplObjectManager.getResourceManager().getResourceMetadata(objectURI, propertyURI);
		if (this instanceof Identity)
			return prplObjectManager.getIdentityManager().getIdentityMetadata(objectURI, propertyURI);
		if (this instanceof Group)
			return prplObjectManager.getGroupManager().getGroupMetadata(objectURI, propertyURI);
		return null;
	}
}
