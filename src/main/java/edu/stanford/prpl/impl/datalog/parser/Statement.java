/*
 * Base of parsed statements: it holds the head predicate and an id drawn from a static counter,
 * and runs the subclass's _check until it first succeeds.
 */
package edu.stanford.prpl.impl.datalog.parser;

public abstract class Statement {
	protected Predicate head_;
	boolean checked_;
	int id_;
	private final static String CLOCK="";	
	private static int COUNTER = 0;
	
	Statement(Predicate head) {
		head_ = head;
		checked_ = false;
		// The read and increment happen under one shared lock, so statements built concurrently
		// get distinct ids.
		synchronized (CLOCK) {
			id_ = COUNTER;
			COUNTER++;
		}
	}
	
	public int id() { return id_; }
	public String name() { return "#"+head_.name()+"-"+id(); };
  public Predicate head() {
    return head_;
  }
	
	public void check() throws SemanticException {
		// checked_ is set only after _check returns normally, so a failed check runs again on the
		// next call.
		if (!checked_) {
			_check();
			checked_ = true;
		}
	}

	abstract protected void _check() throws SemanticException;
}
