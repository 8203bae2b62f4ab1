/*
 * Orders objects by comparing the string form of a public field whose name is given at
 * construction, with an option to reverse the order.
 */
package edu.stanford.prpl.common;

import java.lang.reflect.Field;
import java.util.Comparator;

public class GenComparator<T> implements Comparator<T> {

	String fieldName;
	boolean desc;
	
	public GenComparator(String fieldName, boolean desc) {
		this.fieldName=fieldName;
		this.desc=desc;
	}
	
	@Override
	public int compare(T o1, T o2) {
		int c=0;
		// A null sorts before any non-null, and two nulls are equal.
		if (o1==null) c= o2==null ? 0 : -1;
		else if (o2==null) c=1;
		else{
		
			try {
				Class clas= o1.getClass();
				// getField finds only public fields, looked up on o1's class. On any reflection
				// error the trace is printed and c stays 0, so the pair counts as equal.
				Field field= clas.getField(fieldName);
				
				Object f1=field.get(o1);
				Object f2=field.get(o2);
				
				
				// Comparison is by text, so a field value of 10 sorts before 9.
				c=f1.toString().compareTo(f2.toString());
						
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return desc? c*-1:    c;
	}

}
