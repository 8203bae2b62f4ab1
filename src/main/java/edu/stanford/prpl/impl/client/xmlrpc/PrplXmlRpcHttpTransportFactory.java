/*
 * Gives each calling thread its own XML-RPC HTTP transport, keyed by thread id in an LRU cache
 * created with capacity 20, so threads do not share one transport.
 */
package edu.stanford.prpl.impl.client.xmlrpc;

import edu.stanford.prpl.common.SimpleLRUCache;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactoryImpl;

public class PrplXmlRpcHttpTransportFactory extends XmlRpcTransportFactoryImpl{

	private final int MAX_CONNECTION =20; 
	
	private SimpleLRUCache<Long, XmlRpcTransport> simpleLRU = new SimpleLRUCache<Long, XmlRpcTransport>(MAX_CONNECTION);
	
	public PrplXmlRpcHttpTransportFactory(XmlRpcClient pClient) {
		super(pClient);
	}

	public XmlRpcTransport getTransport(){
		long id = Thread.currentThread().getId();
		XmlRpcTransport transport = simpleLRU.get(id);
		// A thread with no cached transport gets a new one bound to this factory's client, stored
		// under its id; Java may reuse the id of a thread that has ended.
		if(transport==null){
			transport = new XmlRpcSunHttpTransport(getClient());
			simpleLRU.put(id, transport);
		}
		
		return transport;
	}
}
