/*
 * Assembles a wider row of Value slots from Tuples, writing each Tuple's position i into the slot
 * named by entry i of a mapping list. combine builds a new builder over a copy of the slots, so
 * one builder can be extended in several ways without the extensions affecting each other.
 * project, impureProject and asTuple turn the slots into a Tuple. Its hash uses Tuple's formula,
 * so it matches a Tuple with equal slots.
 */
package edu.stanford.prpl.impl.datalog.util;

import java.util.ArrayList;

public class TupleBuilder {
	public TupleBuilder(Tuple t, ArrayList<Integer> mapping, int size) {
		values_ = new Value[size];
		// mapping needs at least t.arity() entries, and each non-null entry must be below size; a
		// null entry drops that position, untargeted slots stay null, and when two positions map
		// to the same slot the later one wins. Example: t = <a, b>, mapping [2, null] and size 3
		// give slots <null, null, a>.
		for(int i = 0; i < t.arity(); i++) {
			Integer to = mapping.get(i);
			if(to != null) 
				values_[to] = t.value(i);
		}
		hashCode_ = __hashCode();
	}
	
	public TupleBuilder combine(Tuple t, ArrayList<Integer> mapping) {
		return new TupleBuilder(this, t, mapping);
	}
	
	public Tuple project(ArrayList<Integer> selects) {
		ArrayList<Value> values = new ArrayList<Value>(selects.size());
		for(Integer i : selects) 
			values.add(value(i));
		return new Tuple(values);
	}
	
	public Tuple impureProject(ArrayList<Object> selects) {
		ArrayList<Value> values = new ArrayList<Value>(selects.size());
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
	
	
	protected TupleBuilder(TupleBuilder tb, Tuple t, ArrayList<Integer> mapping) {
		// The copy keeps tb unchanged, so tb can still be combined with other tuples.
		values_ = tb.values_.clone();
		for(int i = 0; i < t.arity(); i++) {
			  Integer to = mapping.get(i);
			  if(to != null)
				  values_[to] = t.value(i);
		}
		hashCode_ = __hashCode();
	}
	
	public Tuple asTuple() {
		return new Tuple(values_);
	}

	public int arity() { return values_.length; }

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
			// Null slots print as nothing, so slots a, null, c show as "< a, , c>".
			if(values_[i] != null) 
				sb.append(values_[i]);
			if(i < values_.length - 1)
				sb.append(", ");
		}
		sb.append(">");
		return sb.toString();
	}

	Value[] values_;
	int hashCode_;
}
