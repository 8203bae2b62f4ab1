/*
 * Sends this client's requests over two channels: XML-RPC calls through clients cached per pcb id,
 * and plain HTTP requests whose operation, parameters and Base64-encoded session ticket travel in
 * custom request headers. Every XML-RPC call first checks the ticket's expiry locally. A renewal
 * task on a shared daemon timer fetches a fresh ticket shortly before expiry and rewrites the
 * config of each cached client. The HTTP methods log an IOException and turn it into a client
 * exception through ClientExceptionHandler. Request threads read the ticket field while the timer
 * thread replaces it.
 */
package edu.stanford.prpl.impl.client;

import edu.stanford.prpl.api.Header;
import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.URLUtils;
import edu.stanford.prpl.common.util.XmlRpcUtils;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.SessionTicket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;

public class ClientRequestHandler {
	static Log log = LogFactory.getLog(ClientRequestHandler.class);
	
	/**
	 * Shared by every handler; its thread is a daemon, so pending renewals never keep the JVM
	 * running. It is not final because the constructor replaces it once it has been cancelled.
	 */
	static Timer renewerTimer = new Timer("renewerTimer", true);
	
	static {
		// Cancels the shared timer at JVM shutdown, which stops all further renewal runs; a
		// handler built after that finds it cancelled and installs a new one.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				renewerTimer.cancel();
			}
		}));
	}
	
	PRPLDirectoryEntryCache dirCache;
	
	/**
	 * Replaced by SessionRenewTask on the timer thread and by setSessionTicket; read on each
	 * request for the expiry check and the authentication header.
	 */
	SessionTicket sessionTicket;
	
	String ownerId;
	String userId;
	
	/**
	 * One XML-RPC client per pcb id, filled lazily by getXmlRpcClientFor; synchronized because
	 * request threads add entries while the timer thread iterates it.
	 */
	Map<String, XmlRpcClient> xmlRpcClientMap;
	
	TimerTask sessionRenewTask;
	
	public ClientRequestHandler(String ownerId, String userId, SessionTicket sessionTicket, PRPLDirectoryEntryCache dirCache) {
		this.ownerId = ownerId;
		this.userId = userId;
		
		this.sessionTicket = sessionTicket;
		this.dirCache = dirCache;
		
		this.xmlRpcClientMap = Collections.synchronizedMap(new HashMap<String, XmlRpcClient>());
		
		// The owner's client is created first, so it is cached both for the renewal task and as
		// the fallback for pcb ids the directory does not know.
		XmlRpcClient xmlRpcClient = getXmlRpcClientFor(ownerId);
		this.sessionRenewTask = new SessionRenewTask(xmlRpcClient);
		// First run after 600000 ms (10 minutes), then every 240000 ms. schedule throws
		// IllegalStateException once the shared timer has been cancelled, as the shutdown hook
		// does; the catch then installs a new static timer that later handlers also use.
		try {
			// run every 4 minutes
			renewerTimer.schedule(sessionRenewTask, 600000, 240000);
		} catch (IllegalStateException ise) {
			// Re-instated the timer.
			renewerTimer = new Timer("renewerTimer", true);
			renewerTimer.schedule(sessionRenewTask, 600000, 240000);
		}
	} // end-constructor
	
	/**
	 * Stops only this handler's renewals; the shared timer and other handlers' tasks keep running,
	 * and cached clients stay in the map.
	 */
	public void shutdown() {
		sessionRenewTask.cancel();
	} // end-shutdown
	
	/**
	 * Targets the owner's pcb.
	 */
	public Object sendRpcRequest(String methodName, Object... args) throws Exception {
		return sendRpcRequest(ownerId, methodName, args);
	} // end-sendRpcRequest(methodname, object[]:args)
	
	/**
	 * The expiry test is strict: with an expiry of 1000 ms the call proceeds at a clock of 1000
	 * and throws ClientSessionExpirationException at 1001, before any network traffic. Exceptions
	 * from execute propagate unwrapped.
	 */
	public Object sendRpcRequest(String pcbId, String methodName, Object... args) throws Exception {
		long curTime = System.currentTimeMillis();
		if (sessionTicket.getExpTimeMills() < curTime) { 
			throw new ClientSessionExpirationException("Session expired. Must request a new ticket.");
		}
		
		// An unknown pcb id falls back to the owner's client, so the call then goes to the owner's
		// pcb.
		XmlRpcClient xmlRpcClient = getXmlRpcClientFor(pcbId);
		return xmlRpcClient.execute(methodName, args);
	} // end-sendRpcRequest(pcbid, methodname, object[]:args)

	/**
	 * Unlike the query methods, this sends the blob ticket, not the session ticket, and as plain
	 * text; a null ticket becomes an empty header. On success the caller gets the live response
	 * stream and must close it, since the connection is not disconnected here.
	 */
	public InputStream sendBlobReadRequest(URL url, String requestName, String requestParams, Ticket blobTicket) {
		HttpURLConnection conn = null;
		try {
			conn = URLUtils.getHttpURLConnection(url);

			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, requestName);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, requestParams);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAM_TICKET,
					(blobTicket != null) ? blobTicket.toString() : "");
			conn.connect();
			InputStream inputstream = conn.getInputStream();
			if (inputstream == null) {
				return null;
			}

			// The status is read from the response headers only after the stream is open; any code
			// other than the success code throws ClientException with the server's message, which
			// the IOException catch below does not intercept.
			Header header = URLUtils.getHeader(conn);
			if (!PRPLConstants.PRPL_X_RESPONSE_SUCCESS_CODE.equals(header.getCode())) {
				throw new ClientException(header.getMessage());
			}

			log.debug("In Avail = " + inputstream.available());

			return inputstream;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Streams requestInputStream to the server in 1024-byte chunks until read reports end of
	 * stream; requestInputStream itself is not closed here, so the caller keeps ownership of it.
	 */
	public void sendBlobWriteRequest(URL url, String requestName, String requestParams, InputStream requestInputStream, Ticket blobTicket) {
		HttpURLConnection conn = null;
		try {
			conn = URLUtils.getHttpURLConnection(url);
	        
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, requestName);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, requestParams);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAM_TICKET, (blobTicket!= null) ? blobTicket.toString() : "");
			conn.connect();
			
			OutputStream outputstream = conn.getOutputStream();
			byte b[] = new byte[1024];
			for (int read; (read = requestInputStream.read(b)) > 0; ) {
				outputstream.write(b, 0, read);
			}
			// The body must be complete and closed before the response header can be read.
			outputstream.close();

			Header header = URLUtils.getHeader(conn);
			if (!PRPLConstants.PRPL_X_RESPONSE_SUCCESS_CODE.equals(header.getCode())) {
				throw new ClientException(header.getMessage());
			}
	        
		}  catch (IOException e) {
			log.error(e.getMessage(), e);
			throw ClientExceptionHandler.handleAndReturn(e);
		} finally {
			// Runs on success and on failure, including when a ClientException is thrown for a bad
			// response code.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Asks the server to reconnect a standing query and returns the response stream for the caller
	 * to read. The query is URL-encoded as UTF-8 to fit in a header, and the ticket's string form
	 * is Base64-encoded as the authentication header; with no ticket an empty string is encoded.
	 */
	public InputStream reconnectQuery(URL url, String query){
		HttpURLConnection conn = null;
		try{
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_RECONNECT_STANDING_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(query, "UTF-8"));
			
			String authentication = (sessionTicket != null)? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);
			conn.setDoOutput(true);
			
			conn.connect();
			return conn.getInputStream();
		}catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Opening the input stream makes the request go out and the response come back; the stream
	 * itself is dropped. Authentication is built as in reconnectQuery.
	 */
	public void sendKillRequest(URL serverURL, String query){
		HttpURLConnection conn = null;
		try{
			conn = URLUtils.getHttpURLConnection(serverURL);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_KILL_STANDING_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(query, "UTF-8"));
			String authentication = (sessionTicket != null)? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);
			conn.setDoInput(true);
			conn.connect();
			conn.getInputStream();
		}catch (IOException e) {
			System.out.println("Error !!!");
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Same header layout as reconnectQuery with the datalog query request type; the caller reads
	 * and closes the returned stream.
	 */
	public InputStream sendDatalogQuery(URL url, String query){
		HttpURLConnection conn = null;
		try{
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_DATALOG_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(query, "UTF-8"));
			
			String authentication = (sessionTicket != null)? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);
			conn.setDoOutput(true);
			
			conn.connect();
			
			return conn.getInputStream();
		}catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}

	/**
	 * Clients are built with the ticket current at creation and then cached, so later calls for
	 * the same id reuse them until the renewal task rewrites their config. Returns null if the id
	 * is unknown and no owner client is cached.
	 */
	protected XmlRpcClient getXmlRpcClientFor(String pcbId) {
		XmlRpcClient xmlRpcClient = xmlRpcClientMap.get(pcbId);
		
		// If the client doesn't exist, look up the pcb from the directory and create a new client to that pcb.
		if (xmlRpcClient == null) {
			URL url = dirCache.getPcbURL(pcbId);
			
			if (url != null) {
				xmlRpcClient = XmlRpcUtils.getXmlRpcClient(url, userId, sessionTicket.toString());
				xmlRpcClientMap.put(pcbId, xmlRpcClient);
			} else {
				// If it doesn't exist in the directory, then use the owner's client.
				xmlRpcClient = xmlRpcClientMap.get(ownerId);
			}
		}
		return xmlRpcClient;
	} // end-getXmlRpcClientFor(pcbId)

	public SessionTicket getSessionTicket() {
		return sessionTicket;
	}

	/**
	 * Affects the expiry check, newly created clients and the HTTP authentication headers; cached
	 * XML-RPC clients keep the ticket already in their config until the renewal task rewrites
	 * them.
	 */
	public void setSessionTicket(SessionTicket sessionTicket) {
		this.sessionTicket = sessionTicket;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getUserId() {
		return userId;
	}

	
	/**
	 * Fire-and-forget: the response stream is opened only to complete the exchange, then the
	 * connection is dropped. The query appears in the debug log before encoding.
	 */
	@Deprecated
	public void sendDatalogRemoteQuery(URL url, String query) {
		HttpURLConnection conn = null;
		try {
			log.debug("sendDatalogRemoteQuery(url:" + url.toString() + ", query:" + query + ") ownerId:" + ownerId);			
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_DATALOG_REMOTE_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(query, "UTF-8"));
					
			String authentication = (sessionTicket != null) ? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);				
			conn.setDoOutput(true);
			conn.setDoInput(true);
					
			conn.connect();
			
			conn.getInputStream();
			conn.disconnect();
		} catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Same exchange as sendDatalogRemoteQuery with the asynchronous socialite request type;
	 * encodedQuery still goes through URLEncoder before it becomes a header value.
	 */
	public void sendSocialiteRemoteQuery(URL url, String encodedQuery) {
		HttpURLConnection conn = null;
		try {
			log.debug("sendSocialiteRemoteQUery(url:" + url.toString() + ", query:" + encodedQuery + ") ownerId:" + ownerId);			
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_SOCIALITE_ASYNC_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(encodedQuery, "UTF-8"));
					
			String authentication = (sessionTicket != null) ? sessionTicket.toString() : "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);				
			conn.setDoOutput(true);
			conn.setDoInput(true);
					
			conn.connect();
			
			conn.getInputStream();
			conn.disconnect();
		} catch(IOException e){
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Counterpart of sendSocialiteRemoteQuery with the plain socialite request type: returns the
	 * response stream instead of discarding it and leaves the connection open for the caller.
	 */
	public InputStream sendSocialiteQuery(URL url, String encodedQuery) {
		HttpURLConnection conn = null;
		try {
			log.debug("sendSocialiteRemoteQUery(url:" + url.toString() + ", query:" + encodedQuery + ") ownerId:" + ownerId);			
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_SOCIALITE_QUERY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(encodedQuery, "UTF-8"));
					
			String authentication = (sessionTicket != null) ? sessionTicket.toString() : "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);				
			conn.setDoOutput(true);
			conn.setDoInput(true);
					
			conn.connect();

			return conn.getInputStream();
		} catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Returns the connected connection with input disabled and output enabled, so the caller
	 * writes the response for remoteQueryId through its output stream and owns closing and
	 * disconnecting it.
	 */
	public HttpURLConnection respondForRemoteQuery(URL url, String remoteQueryId) {
		HttpURLConnection conn = null;
		try {
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_REMOTE_QUERY_RESPONSE);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(remoteQueryId, "UTF-8"));
			
			String authentication = (sessionTicket != null)? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);
			conn.setDoOutput(true);
			conn.setDoInput(false);
					
			conn.connect();
			return conn;
		} catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * Same as respondForRemoteQuery but tagged as a socialite remote-query reply.
	 */
	public HttpURLConnection replySocialiteRemoteQuery(URL url, String queryId) {
		HttpURLConnection conn = null;
		try {
			conn = URLUtils.getHttpURLConnection(url);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST, PRPLConstants.PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY_REPLY);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_PARAMS, URLEncoder.encode(queryId, "UTF-8"));
			
			String authentication = (sessionTicket != null)? sessionTicket.toString(): "";
			authentication = StringUtils.encodeBase64(authentication);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST_AUTHENTICATION, authentication);
			conn.setDoOutput(true);
			conn.setDoInput(false);
					
			conn.connect();
			return conn;
		} catch (IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	/**
	 * An inner class, so run() can read and replace the enclosing handler's ticket; it always
	 * calls through the owner's client captured at construction.
	 */
	protected class SessionRenewTask extends TimerTask {
		XmlRpcClient xmlRpcClient;
		
		public SessionRenewTask(XmlRpcClient xmlRpcClient) {
			this.xmlRpcClient = xmlRpcClient;
		}
		
		@Override
		public void run() {
			// Non-renewable tickets are left to expire, after which sendRpcRequest throws.
			if (!sessionTicket.isRenewable()) { 
				return;
			}
			
			// Three cases: an expired ticket is only logged, less than 20 minutes left triggers
			// renewal, otherwise nothing happens. With runs every 4 minutes, a ticket with 30
			// minutes left is skipped at 30, 26 and 22 minutes and renewed at 18, leaving later
			// runs to retry if that one fails.
			long curTime = System.currentTimeMillis();
			if (sessionTicket.getExpTimeMills() < curTime) { 
				log.error("Session alreay expired..");
			} else if (sessionTicket.getExpTimeMills() < curTime + 20 * 60 * 1000L) {
				log.debug("Try to renew session tix...");
				
				try {
					// The server answers with the new ticket as a string, parsed here with the
					// renewable flag set.
					String resp = (String) xmlRpcClient.execute("prpl.renewSession", new Object [] {sessionTicket.getSessionId()} );
					SessionTicket sTix = new SessionTicket(resp, true);
					// From here sendRpcRequest checks the new expiry and clients created by
					// getXmlRpcClientFor carry the new ticket.
					ClientRequestHandler.this.sessionTicket = sTix;
					
					// Every cached client holds the old ticket in its config and needs the new
					// one. The map's lock keeps request threads from adding clients meanwhile.
					synchronized (xmlRpcClientMap) {
						for (String pcbId: xmlRpcClientMap.keySet()) {
							XmlRpcClient xmlRpcClient = xmlRpcClientMap.get(pcbId);
							// Each URL is looked up again in the directory rather than kept from
							// when the client was created.
							URL url = dirCache.getPcbURL(pcbId);
							XmlRpcClientConfig xmlRpcConfig = XmlRpcUtils.getXmlRpcConfig(url, userId, sTix.toString());
							xmlRpcClient.setConfig(xmlRpcConfig);
						}
					}
				} catch(Exception e) {
					// Not thrown: an exception leaving run() would end the shared Timer thread and
					// every handler's renewal. The next run tries again.
					log.error("Session renewal failed.", e);
				}
			}
		}
	} // end-class

	
} // end-class
