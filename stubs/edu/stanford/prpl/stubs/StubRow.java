package edu.stanford.prpl.stubs;

import edu.stanford.prpl.api.socialite.IRow;
import edu.stanford.prpl.api.socialite.IValue;

/**
 * Part of the stand-in for the Socialite engine, which cannot be had: one result row as the PCB
 * stand-in writes it through XStream.
 */
public class StubRow implements IRow {

	public static class Value implements IValue {
		private Object value;

		public Value(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}

	private Value[] columns;

	public StubRow(Value[] columns) {
		this.columns = columns;
	}

	public IValue getColumn(int idx) {
		return columns[idx];
	}

	public int getColumnSize() {
		return columns.length;
	}
}
