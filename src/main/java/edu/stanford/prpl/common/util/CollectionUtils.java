package edu.stanford.prpl.common.util;

import java.lang.reflect.Array;
import java.util.Collection;

/***
 * There could a difference between null and empty collections. 
 */
public class CollectionUtils {
	
	
	/**
	 * Whether the given collection has any element.
	 * 
	 * @param c
	 */
	public static boolean hasElement(Collection c) {
		if (c==null || c.isEmpty()) return false;
		else return true;
	}
	
	/**
	 * Whether the given array has any element.
	 * 
	 * @param a
	 */
	public static boolean hasElement(Object[] a) {
		if (a==null || a.length==0) return false;
		else return true;
	}
	
	/**
	 * Get the size of a given array
	 * @param a
	 */
	public static int getSize(Object[] a) {
		if (a==null) return 0;
		else return a.length;
	}
	
	/**
	 * Get the size of a given collection
	 * @param c
	 */
	public static int getSize(Collection c) {
		if (c==null) return 0;
		else return c.size();
	}
	
	/**
	 * Returns the index where the given object is located inside the given object array.
	 * Returns -1 if not found. 
	 * A linear seach is used. For this reason, if you have many elements to search, consider using other
	 * structures such as sorted set or hashtable.
	 * 
	 * @param a
	 * @param o
	 */
	public static int linearSearch(Object[] a, Object o){
		if (hasElement(a)){
			for( int i=0;i< a.length; i++){
				// Calls equals on each element in turn, so a null element met before a match
				// throws NullPointerException. A null o can never match and gives -1.
				if (a[i].equals(o)) return i;
			}
		}
		return -1; // not found
	}
	
	/**
	 * Returns the index where the given object is located inside the this collection.
	 * Returns -1 if not found. 
	 * A linear seach is used. For this reason, if you have many elements to search, consider using other
	 * structures such as sorted set or hashtable.
	 * 
	 * @param c
	 * @param o
	 */
	public static int linearSearch(Collection c, Object o){
		// Searches a snapshot array, so the index follows the collection's iteration order.
		if (c==null) return -1;
		else return linearSearch(c.toArray(), o);
	}
	
	/**
	 * The new array's component type comes from type. length must not exceed array.length, or
	 * arraycopy throws. Elements must also fit the component type.
	 */
	public static <T,U> T[] copyOf(U[] array, int length, Class<T[]> type) {
	    T[] copy = (T[])(Object[])Array.newInstance(type.getComponentType(), length);
	    System.arraycopy(array, 0, copy, 0, length);
	    return copy;
	}
	

}
