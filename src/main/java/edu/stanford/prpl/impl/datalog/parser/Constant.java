package edu.stanford.prpl.impl.datalog.parser;

/**
 * A constant argument: a quoted value such as '<http://prpl.stanford.edu/#name>', a "string", a
 * number, or owner, which stands for the owner of the PCB that evaluates the statement.
 */
public class Constant extends Variable {

	private boolean isOwner;

	public Constant(String value) {
		this(value, false);
	}

	/**
	 * @param isOwner true for the owner constant
	 */
	public Constant(String value, boolean isOwner) {
		super(value);
		this.isOwner = isOwner;
	}

	public static Constant StringConstant(String value) {
		return new Constant(value);
	}

	public static Constant NumberConstant(String value) {
		return new Constant(value);
	}

	public boolean isOwner() {
		return isOwner;
	}

	@Override
	public boolean isVar() {
		return false;
	}
}
