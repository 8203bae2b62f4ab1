package edu.stanford.prpl.api;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The solutions of a query, one at a time. A standing query may block in hasNext until the PCB
 * sends more.
 */
public interface QueryResultIterator {

	/**
	 * What the iterator holds next: a solution, nothing for now (the query is stable), or nothing
	 * more at all.
	 */
	public static enum HasNext {
		TUPLE,
		STABLE,
		NONE
	}

	/**
	 * One solution: the values bound to the query's variables.
	 */
	public interface Solution {

		boolean contains(String varName);

		Object get(String varName);

		String getString(String varName);

		Resource getResource(String varName);

		BlobResource getBlobResource(String varName);

		Identity getIdentity(String varName);

		Group getGroup(String varName);

		Device getDevice(String varName);

		Iterator<String> varNames();
	}

	boolean hasNext();

	HasNext hasNextType();

	Solution next();

	/**
	 * @return the next solution as a map of variable to value, or null when there is none
	 */
	default Map<String, ?> nextAsMap() {
		Solution solution = next();
		if (solution == null)
			return null;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Iterator<String> it = solution.varNames(); it.hasNext();) {
			String var = it.next();
			map.put(var, solution.get(var));
		}
		return map;
	}

	List<String> getResultVars();

	int getRowNumber();

	boolean isOrdered();

	/**
	 * @return true when the next call would wait for the PCB
	 */
	boolean wouldBlock();

	/**
	 * @return true once the PCB reported that no more solutions are coming for now
	 */
	boolean stable();

	/**
	 * @return the error that ended the query, or null
	 */
	Exception exception();

	void close();
}
