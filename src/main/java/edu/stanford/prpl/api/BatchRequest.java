package edu.stanford.prpl.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RPC requests collected to be sent together in one prpl.multicall.
 */
public class BatchRequest {

	private List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();

	public void addRequest(String methodName, Object... params) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("methodName", methodName);
		request.put("params", params);
		batch.add(request);
	}

	/**
	 * @return the requests in the order they were added, each a map of methodName and params
	 */
	public List<Map<String, Object>> getBatch() {
		return batch;
	}
}
