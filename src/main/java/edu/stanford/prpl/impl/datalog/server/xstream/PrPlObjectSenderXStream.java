package edu.stanford.prpl.impl.datalog.server.xstream;

import com.thoughtworks.xstream.XStream;

import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory.PrPlObjectSender;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory.Standard;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes objects as an XStream object stream; each object is flushed as soon as it is sent, so
 * the reader sees it while the stream stays open.
 */
public class PrPlObjectSenderXStream implements PrPlObjectSender {
	private static Log log = LogFactory.getLog(PrPlObjectSenderXStream.class);

	private ObjectOutputStream oos;

	public PrPlObjectSenderXStream(OutputStream os) throws IOException {
		oos = new XStream().createObjectOutputStream(os);
		oos.flush();
	}

	public void send(Object message) throws IOException {
		oos.writeObject(message);
		oos.flush();
	}

	public void close() {
		try {
			oos.close();
		} catch (Exception e) {
			// The reader may have gone already; XStream reports that unchecked.
			log.error(e.getMessage(), e);
		}
	}

	public Standard streamTechnology() {
		return Standard.XSTREAM;
	}
}
