package edu.stanford.prpl.api;

/**
 * The code and message of a PRPL_X_RESPONSE_HEADER; code "1" means success.
 */
public class Header {

	private String code;

	private String message;

	public Header(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
