/*
 * Logs a caught client exception and always rethrows it as a client-layer type: refused
 * connections become ClientConnectionException, session expirations pass through unchanged, and
 * anything else is wrapped in ClientException.
 */
package edu.stanford.prpl.impl.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientExceptionHandler {
	private static Log log = LogFactory.getLog(ClientExceptionHandler.class);
	/**
	 * Despite the return type, every branch throws, so callers write "throw handleAndReturn(e)" to
	 * end the path for the compiler.
	 */
	public static ClientException handleAndReturn(Exception e) {
		log.error("Client error caught.", e);
		// The message test comes first, so any exception whose message has this prefix becomes a
		// connection exception, whatever its type.
		if (e.getMessage() != null && e.getMessage().startsWith("Failed to read servers response: Connection refused")) {
			throw new ClientConnectionException(e);
		} else if (e instanceof ClientSessionExpirationException) {
			throw (ClientSessionExpirationException) e;
		} else {
			throw new ClientException(e);
		}
	} // end-handleAndReturn
}
