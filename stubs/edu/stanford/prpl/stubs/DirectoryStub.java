package edu.stanford.prpl.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/**
 * Stand-in for the directory service, which this project does not contain. It serves the
 * prpl-directory.* XML-RPC methods on the loopback address and keeps its entries, keyed by
 * identity URI, in memory.
 */
public class DirectoryStub extends StubHttpServer {

	private final Map<String, Map<String, String>> entries = new ConcurrentHashMap<String, Map<String, String>>();

	public DirectoryStub(int port) throws IOException {
		super(port);
	}

	@SuppressWarnings("unchecked")
	protected Object call(String method, Object[] params, XmlRpcHttpRequestConfig config) {
		switch (method) {
		case "prpl-directory.getEntry":
			return entries.get((String) params[0]);
		case "prpl-directory.getEntries":
			Object[] keys = (Object[]) params[0];
			Object[] found = new Object[keys.length];
			for (int i = 0; i < keys.length; i++)
				found[i] = entries.get((String) keys[i]);
			return found;
		case "prpl-directory.getAllEntries":
			return entries.values().toArray();
		case "prpl-directory.getAllKeys":
			return entries.keySet().toArray();
		case "prpl-directory.updateEntry":
			Map<String, String> entry = new HashMap<String, String>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) params[1]).entrySet())
				entry.put(e.getKey(), String.valueOf(e.getValue()));
			entries.put((String) params[0], entry);
			return true;
		case "prpl-directory.removeEntry":
			return entries.remove((String) params[0]) != null;
		default:
			throw new IllegalArgumentException("No such method: " + method);
		}
	}
}
