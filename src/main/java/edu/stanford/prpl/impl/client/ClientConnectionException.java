package edu.stanford.prpl.impl.client;

/**
 * The server could not be reached at all.
 */
public class ClientConnectionException extends ClientException {
	private static final long serialVersionUID = 1L;

	public ClientConnectionException(Throwable cause) {
		super(cause);
	}
}
