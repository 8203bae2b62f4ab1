package edu.stanford.prpl.impl.datalog.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * A StreamTokenizer that tells whole numbers from the others: a number comes back as TT_INTEGER
 * with its value in ival, or as TT_DOUBLE with its value in dval.
 */
public class OwnStreamTokenizer extends StreamTokenizer {

	public static final int TT_INTEGER = -20;
	public static final int TT_DOUBLE = -21;

	public long ival;
	public double dval;

	public OwnStreamTokenizer(Reader r) {
		super(r);
	}

	@Override
	public int nextToken() throws IOException {
		int type = super.nextToken();
		if (type != TT_NUMBER)
			return type;
		if (nval == Math.rint(nval) && !Double.isInfinite(nval)) {
			ival = (long) nval;
			return TT_INTEGER;
		}
		dval = nval;
		return TT_DOUBLE;
	}
}
