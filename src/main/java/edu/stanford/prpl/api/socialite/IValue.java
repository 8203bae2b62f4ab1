package edu.stanford.prpl.api.socialite;

/**
 * One column value of an IRow. getValue gives back the plain Java object it holds.
 */
public interface IValue{

	/**
	 * Returns the Java value of this IValue
	 */
	public Object getValue();


}
