package edu.stanford.prpl.impl.datalog.server.xstream;

import com.thoughtworks.xstream.XStream;

import edu.stanford.prpl.api.PRPLObject;
import edu.stanford.prpl.api.socialite.IRow;
import edu.stanford.prpl.api.socialite.IValue;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory.PrPlObjectReceiver;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory.Standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the objects a PrPlObjectSenderXStream wrote. Only the kinds a PCB sends are let through:
 * maps and lists of solutions, strings, numbers, dates, PRPL objects and Socialite rows.
 */
public class PrPlObjectReceiverXStream implements PrPlObjectReceiver {
	private static Log log = LogFactory.getLog(PrPlObjectReceiverXStream.class);

	private XStream xstream = new XStream();

	private InputStream is;

	private ObjectInputStream ois;

	/**
	 * The stream is opened on the first read: its root element is complete only once the sender
	 * has written the first object.
	 */
	public PrPlObjectReceiverXStream(InputStream is) throws IOException {
		this.is = is;
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Number.class);
		xstream.allowTypeHierarchy(Calendar.class);
		xstream.allowTypeHierarchy(PRPLObject.class);
		xstream.allowTypeHierarchy(IRow.class);
		xstream.allowTypeHierarchy(IValue.class);
		xstream.allowTypes(new Class[] { String.class, String[].class, Object[].class, Boolean.class });
	}

	public synchronized Object read() throws IOException {
		if (ois == null)
			ois = xstream.createObjectInputStream(is);
		try {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public void close() {
		try {
			if (ois != null)
				ois.close();
			else
				is.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public Standard streamTechnology() {
		return Standard.XSTREAM;
	}
}
