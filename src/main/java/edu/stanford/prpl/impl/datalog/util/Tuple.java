/*
 * Holds a fixed-length sequence of Value slots, any of which may be null, and caches a hash over
 * them at construction. The constructors copy their input, so later changes to the caller's list
 * or array do not reach the tuple. select and impureSelect read positions from this tuple into a
 * new one rather than modifying it. equals uses the cached hash to reject quickly before comparing
 * slot by slot.
 */
package edu.stanford.prpl.impl.datalog.util;

import java.util.ArrayList;

/**
 * An instance of a partial function from naturals instance to values. 
 */
public class Tuple {
	public Tuple(ArrayList<Value> values) {
		values_ = new Value[values.size()];
		for(int i = 0; i < values_.length; i++) 
			values_[i] = values.get(i);
		hashCode_ = __hashCode();
	}
	
	public Tuple(Value[] values) {
		values_ = values.clone();
		hashCode_ = __hashCode();
	}
	
	public int arity() { return values_.length; }	
	public Value[] values() { return values_.clone(); }
	
	/**
	 * Shifts the running hash left by multiplying by 4 and then adds each slot's hash, with null
	 * slots adding 0; int overflow simply wraps. Example: slot hashes 1 and 2 give (0*4+1)*4+2 =
	 * 6.
	 */
	private int __hashCode() {
		int retVal = 0;
		for(int i = 0; i < values_.length; i++) {
			retVal *= 4;
			if(values_[i] != null)
				retVal += values_[i].hashCode();
		}
		return retVal;		
	}
	public int hashCode() { return hashCode_; }
	public Value value(int i) {
		return values_[i];
	}
			
	public Tuple select(ArrayList<Integer> selects) {
		ArrayList<Value> values = new ArrayList<Value>(selects.size());
		for(Integer i : selects) 
			values.add(value(i));
		return new Tuple(values);
	}
	
	/** 
	 * Like select, but subselects can be classic integer selects, or specific values to be projected in
	 */
	public Tuple impureSelect(ArrayList<Object> selects) {
		ArrayList<Value> values = new ArrayList<Value>(selects.size());
		// Entries that are neither an Integer nor a Value are skipped, so the result can be
		// shorter than selects.
		for(Object o : selects) {
			if(o instanceof Integer) {
				Integer i = (Integer)o;
				values.add(value(i));
			} else if(o instanceof Value) {
				values.add((Value)o);
			}
		}
		return new Tuple(values);
	}
	
	public boolean equals(Object o) {
		if(o == null) return false;
		if(!(o instanceof Tuple)) return false;
		
		Tuple t = (Tuple)o;
		
		if(hashCode() != t.hashCode()) 
			return false;		
		
		if(t.arity() != arity())
			return false;
		
		for(int i = 0; i < t.arity(); i++) {
			Value lhs = value(i);
			Value rhs = t.value(i);
			// Two null slots count as equal, but a null slot never equals a non-null one.
			if(lhs != rhs) {
				if(lhs != null && rhs != null) {
					if(!(lhs.equals(rhs)))
						return false;
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("< ");
		for(int i = 0; i < values_.length; i++) {
			sb.append(values_[i]);
			if(i < values_.length - 1)
				sb.append(", ");
		}
		sb.append(">");
		return sb.toString();
	}
	
	private Value[] values_;
	
	private int hashCode_;
}
