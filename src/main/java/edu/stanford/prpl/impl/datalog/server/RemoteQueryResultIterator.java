package edu.stanford.prpl.impl.datalog.server;

import edu.stanford.prpl.api.DatalogCallback;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.common.util.TypeValuePairUtil;
import edu.stanford.prpl.impl.client.ClientRequestHandler;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The solutions of a Datalog query run at a PCB, filled while the PCB sends them: each solution
 * is a map of variable to type/value pair, followed by the tokens of RemoteConnectionManager.
 * A one-shot query is read from its receiver on a thread of its own; a standing query is read by a
 * RemoteConnectionManager that calls back onResults.
 */
public class RemoteQueryResultIterator extends InsertableQueryResultIterator implements DatalogCallback {
	private static Log log = LogFactory.getLog(RemoteQueryResultIterator.class);

	private PRPLObjectManager objectManager;

	private RemoteConnectionManager connManager;

	/**
	 * Runs a standing query (one holding KEEPOPEN=true and ID=|...|) at the PCB.
	 */
	public RemoteQueryResultIterator(String query, ClientRequestHandler requestHandler, URL serverURL,
			boolean closeOnStable, PRPLObjectManager objectManager) {
		super(closeOnStable);
		this.objectManager = objectManager;
		connManager = new RemoteConnectionManager(requestHandler, serverURL);
		connManager.runQuery(query, closeOnStable, this, false);
	}

	/**
	 * Reads the answer of a one-shot query from the receiver.
	 */
	public RemoteQueryResultIterator(PrPlObjectStreamFactory.PrPlObjectReceiver receiver, boolean closeOnStable,
			PRPLObjectManager objectManager) {
		this(receiver, closeOnStable, objectManager, null, null, null);
	}

	/**
	 * Reads the answer of a query that the PCB pcbId sent to the PCB of friendId.
	 */
	public RemoteQueryResultIterator(final PrPlObjectStreamFactory.PrPlObjectReceiver receiver, boolean closeOnStable,
			PRPLObjectManager objectManager, String pcbId, String friendId, final String query) {
		super(closeOnStable);
		this.objectManager = objectManager;
		log.debug("Reading answer of " + pcbId + " from " + friendId + " to " + query);
		Thread reader = new Thread("datalog-results") {
			public void run() {
				try {
					while (!done_ && ex_ == null) {
						onResults(receiver.read());
					}
				} catch (Exception e) {
					if (!done_ && ex_ == null) {
						log.error(e.getMessage(), e);
						ex_ = e;
					}
				} finally {
					receiver.close();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Takes a solution, a list of solutions, or one of the tokens %STABLE%, %TTL%, %DONE% (also
	 * DONE as RemoteConnectionManager says it).
	 */
	@SuppressWarnings("unchecked")
	public void onResults(Object results) {
		if (results instanceof Map) {
			addSolution(decode((Map<String, ?>) results));
		} else if (results instanceof List) {
			for (Object solution : (List<?>) results) {
				addSolution(decode((Map<String, ?>) solution));
			}
		} else if (RemoteConnectionManager.STABLE_TOK.equals(results)) {
			setStable();
			if (closeOnStable())
				setDone();
		} else if (RemoteConnectionManager.DONE_TOK.equals(results) || "DONE".equals(results)) {
			setDone();
		} else if (!RemoteConnectionManager.KEEP_TOK.equals(results)) {
			ex_ = new IllegalStateException("Unexpected answer from the PCB: " + results);
		}
		synchronized (sig_) {
			sig_.notifyAll();
		}
	}

	private Map<String, Object> decode(Map<String, ?> solution) {
		Map<String, Object> decoded = new HashMap<String, Object>();
		for (Map.Entry<String, ?> entry : solution.entrySet()) {
			Object[] pair = (Object[]) entry.getValue();
			decoded.put(entry.getKey(), TypeValuePairUtil.fromTypeValuePair(
					new String[] { (String) pair[0], (String) pair[1] }, objectManager));
		}
		return decoded;
	}

	@Override
	public void close() {
		super.close();
		if (connManager != null)
			connManager.done_ = true;
	}
}
