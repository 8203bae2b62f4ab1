/*
 * Unchecked counterpart of PRPLException with the same constructors, so callers need not declare
 * it. Constructors that take no code pass 0, and getCode returns that value.
 */
package edu.stanford.prpl.impl;

/**
 * Unchecked PRPL exception that contains code.
 * 
 */
public class PRPLRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1500578956462230192L;

	/**
	 * Final and fixed at construction; getCode only reads it.
	 */
	private final int code;

	public PRPLRuntimeException() {
		this(0);
	}

	public PRPLRuntimeException(int code) {
		this.code = code;
	}

	public PRPLRuntimeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public PRPLRuntimeException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public PRPLRuntimeException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public PRPLRuntimeException(String message) {
		this(0, message);
	}

	public PRPLRuntimeException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public PRPLRuntimeException(Throwable cause) {
		this(0, cause);
	}

	public int getCode() {
		return code;
	}
}
