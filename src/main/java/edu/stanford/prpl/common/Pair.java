package edu.stanford.prpl.common;

import java.io.Serializable;

/**
 * Two values held together, such as a property URI and its value.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	private A first;

	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
