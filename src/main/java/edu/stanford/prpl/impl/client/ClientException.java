package edu.stanford.prpl.impl.client;

/**
 * A call of the client to a PCB or to the directory failed.
 */
public class ClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ClientException() {
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
