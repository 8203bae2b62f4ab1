/*
 * Signals an expired session ticket; ClientRequestHandler throws it before an RPC once the expiry
 * time has passed, and ClientExceptionHandler rethrows it unchanged.
 */
package edu.stanford.prpl.impl.client;

public class ClientSessionExpirationException extends ClientException {
	private static final long serialVersionUID = -1009498907030843949L;

	public ClientSessionExpirationException() {
	}

	public ClientSessionExpirationException(Throwable cause) {
		super(cause);
	}

	public ClientSessionExpirationException(String message) {
		super(message);
	}

	public ClientSessionExpirationException(String message, Throwable cause) {
		super(message, cause);
	}
}
