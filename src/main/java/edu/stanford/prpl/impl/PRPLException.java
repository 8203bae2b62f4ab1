/*
 * Checked exception that carries an int code alongside the usual message and cause. Every
 * constructor without a code argument delegates with 0, so getCode returns 0 for them.
 */
package edu.stanford.prpl.impl;

/**
 * PRPLException that contains code.
 * 
 */
public class PRPLException extends Exception {
	private static final long serialVersionUID = 1500578956462230192L;

	/**
	 * Final and set exactly once by whichever constructor runs.
	 */
	private final int code;

	public PRPLException() {
		this(0);
	}

	public PRPLException(int code) {
		this.code = code;
	}

	public PRPLException(int code, String message) {
		super(message);
		this.code = code;
	}

	public PRPLException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public PRPLException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public PRPLException(String message) {
		this(0, message);
	}

	public PRPLException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public PRPLException(Throwable cause) {
		this(0, cause);
	}

	public int getCode() {
		return code;
	}
}
