package edu.stanford.prpl.api.socialite;

/**
 * One result row of a Socialite query. RowIterator reads these one by one from a deserialized
 * stream.
 */
public interface IRow {
	
	/***
	 * get the column at the given index. Index starts from 0.
	 * @param idx
	 */
	public IValue getColumn(int idx);
	
	/***
	 * Get the number of the columns of this IRow row.
	 */
	public int getColumnSize();
}
