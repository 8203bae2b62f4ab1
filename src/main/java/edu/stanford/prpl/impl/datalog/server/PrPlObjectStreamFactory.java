/*
 * Defines object-stream interfaces that send and receive whole objects over byte streams, each
 * tagged with its serialization Standard. It also creates the XStream-based implementations around
 * a given input or output stream.
 */
package edu.stanford.prpl.impl.datalog.server;

import edu.stanford.prpl.impl.datalog.server.xstream.PrPlObjectReceiverXStream;
import edu.stanford.prpl.impl.datalog.server.xstream.PrPlObjectSenderXStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrPlObjectStreamFactory {
  
  public static enum Standard {
    
    XSTREAM,
    
    BAYEAUX    
  }
  
  public static interface PrPlObjectReceiver {
    
    public Object read() throws IOException;
    
    public void close();
    
    /**
     * Tells callers which Standard, XSTREAM or BAYEAUX, an implementation uses.
     */
    public Standard streamTechnology();
        
  }
  
  public static interface PrPlObjectSender {
  
    public void send(Object message) throws IOException;
    
    public void close();
    
    public Standard streamTechnology();
  }
  
  public static PrPlObjectReceiver xstreamReceiverNew(InputStream is) throws IOException {
    return new PrPlObjectReceiverXStream(is);
  }
  
  public static PrPlObjectSender xstreamSenderNew(OutputStream os) throws IOException {
    return new PrPlObjectSenderXStream(os);
  }
}
