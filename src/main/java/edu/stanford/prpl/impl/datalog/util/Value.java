package edu.stanford.prpl.impl.datalog.util;

/** 
 * A generic pointer to a value and encapsulation of its type
 */
public interface Value {
	/**
	 * Tuple equality and hashing use implementations' equals and hashCode, which must agree.
	 */
	public boolean matches(Value rhs);
		// unification-like matching
	public Object asJavaType();
		// return the value-representative as a standard data type at
		// the interface level...
	public String unadornedString();
		// return the value-representative as an object able to express itself
		// as a string (w/o type information)
}
