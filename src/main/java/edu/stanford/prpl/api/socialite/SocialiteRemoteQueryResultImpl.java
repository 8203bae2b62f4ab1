/*
 * Turns an XStream object stream into row results, allowing the IRow and IValue type hierarchies
 * on top of XStream's default security.
 */
package edu.stanford.prpl.api.socialite;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocialiteRemoteQueryResultImpl implements SocialiteQueryResult{
	private static Log log=LogFactory.getLog(SocialiteRemoteQueryResultImpl.class);

	ObjectInputStream ins;
	
	public SocialiteRemoteQueryResultImpl(InputStream ins) {
		try {
			XStream xstream=new XStream();
			// The default security setup rejects types that are not allowed, so rows and values
			// would fail to read without the next two lines.
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypeHierarchy(IRow.class);
			xstream.allowTypeHierarchy(IValue.class);
			this.ins=xstream.createObjectInputStream(ins);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException("Exception while XStream.createObjectInputStream:"+e.getMessage());
		}
	}
	
	@Override
	public Iterator<IRow> getResultIterator() {
		// Each call builds a new iterator over the same stream, and that iterator reads one object
		// at once. A second call therefore continues from where the stream stands.
		return new RowIterator(ins);
	}

}
