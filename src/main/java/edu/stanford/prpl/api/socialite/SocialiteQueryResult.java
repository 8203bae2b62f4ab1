/*
 * Hands out the rows of a query result as an iterator.
 */
package edu.stanford.prpl.api.socialite;

import java.util.Iterator;

public interface SocialiteQueryResult{

	public Iterator<IRow> getResultIterator();

}
