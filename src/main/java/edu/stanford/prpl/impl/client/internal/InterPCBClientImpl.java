/*
 * Connects this device's PCB to a friend's PCB. Each constructor finds the friend's server URL,
 * builds a signed, non-renewable session ticket owned by the local user key, and passes it with
 * the friend and own PCB ids to a ClientRequestHandler. The remaining calls delegate to that
 * handler. RPC calls go through sendRpcRequest and convert failures with ClientExceptionHandler,
 * while datalog and Socialite calls pass serverURL directly.
 */
package edu.stanford.prpl.impl.client.internal;

import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.api.internal.InterPCBClient;
import edu.stanford.prpl.api.socialite.SocialiteQuery;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLRuntimeException;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory;
import edu.stanford.prpl.impl.datalog.server.RemoteQueryResultIterator;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.BlobTicket;
import edu.stanford.prpl.impl.security.PRPLSecurityExtended;
import edu.stanford.prpl.impl.security.SessionTicket;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InterPCBClientImpl implements InterPCBClient {
	private static Log log = LogFactory.getLog(InterPCBClientImpl.class);

	/**
	 * Friend's PCB endpoint. Only the datalog and Socialite calls pass it; the RPC calls leave
	 * routing to the handler, which holds friendId and the directory cache.
	 */
	URL serverURL;
	String pcbId;
	String friendId;
	Key ownPriKey;
	/**
	 * Created once per client and shared by every request made through requestHandler.
	 */
	SessionTicket pcbSessionTicket;

	ClientRequestHandler requestHandler;
	PRPLDirectoryEntryCache dirCache = PRPLDirectoryEntryCache.getInstance();
	
	public String getFriendId() {
		return friendId;
	}
	public String getMyPcbId() {
		return pcbId;
	}
	/**
	 * Looks up the friend in the directory cache, retrying with the flag set to true if the first
	 * lookup gives null, and fails with PRPLRuntimeException if neither finds a URL.
	 */
	public InterPCBClientImpl(String friendIdOrUri) throws MalformedURLException, KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableKeyException {
		this.serverURL = dirCache.getPcbURL(friendIdOrUri);
		if(serverURL==null) {
			serverURL = dirCache.getPcbURL(friendIdOrUri, true);
		}
		if(serverURL==null) {
			throw new PRPLRuntimeException("PCB for "+friendIdOrUri+" is not found in dir.");
		}
		String ownId = PRPLProperties.getProperty("prpl.user.key");
		// The own PCB id is the default prefix plus the local user key, so the same key always
		// yields the same id.
		this.pcbId = PRPLConstants.DEFAULT_PCB_ID_PREFIX+ownId; //TODO: later support multiple on the same device
		//TODO: sign with the PCB private key
		this.ownPriKey = PRPLSecurityExtended.getPrivateKey();


		// Identity URIs are reduced to their key, so friendId is always the bare key whichever
		// form the caller passed.
		this.friendId = URIUtils.isIdentityURI(friendIdOrUri) ? URIUtils.getIdentityKey(friendIdOrUri) : friendIdOrUri;
		pcbSessionTicket = new SessionTicket();
		// A random UUID per client keeps session ids distinct across clients.
		pcbSessionTicket.setSessionId(PRPLConstants.PRPL_SESSION_PREFIX+UUID.randomUUID().toString());
		pcbSessionTicket.setOwnerId(ownId);
		pcbSessionTicket.setUserId(ownId);
		// 1800000 ms is 30 minutes, so the ticket expires half an hour after construction.
		pcbSessionTicket.setExpTimeMills(System.currentTimeMillis()+1800000); //TODO: change to a meaningful time
		pcbSessionTicket.sign((PrivateKey)ownPriKey);
		pcbSessionTicket.setRenewable(false);
		requestHandler = new ClientRequestHandler(friendId, pcbId, pcbSessionTicket,dirCache);
	}

	/**
	 * Same setup, but uses the caller's URL instead of the directory; a malformed string throws
	 * MalformedURLException.
	 */
	public InterPCBClientImpl(String friendIdOrUri, String serverURL) throws MalformedURLException, KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableKeyException {
		this.serverURL = new URL(serverURL);
		if(this.serverURL==null) {
			throw new PRPLRuntimeException("PCB for "+friendId+" is not found in dir.");
		}
		String ownId = PRPLProperties.getProperty("prpl.user.key");
		this.pcbId = PRPLConstants.DEFAULT_PCB_ID_PREFIX+ownId; //TODO: later support multiple on the same device
		//TODO: sign with the PCB private key
		this.ownPriKey = PRPLSecurityExtended.getPrivateKey();


		this.friendId = URIUtils.isIdentityURI(friendIdOrUri) ? URIUtils.getIdentityKey(friendIdOrUri) : friendIdOrUri;
		pcbSessionTicket = new SessionTicket();
		pcbSessionTicket.setSessionId(PRPLConstants.PRPL_SESSION_PREFIX+UUID.randomUUID().toString());
		pcbSessionTicket.setOwnerId(ownId);
		pcbSessionTicket.setUserId(ownId);
		pcbSessionTicket.setExpTimeMills(System.currentTimeMillis()+1800000); //TODO: change to a meaningful time
		pcbSessionTicket.sign((PrivateKey)ownPriKey);
		pcbSessionTicket.setRenewable(false);
		requestHandler = new ClientRequestHandler(friendId, pcbId, pcbSessionTicket,dirCache);
	}


	/**
	 * Asks the friend's PCB for a ticket on the resource with the given right and parses the
	 * returned string into a BlobTicket.
	 */
	public Ticket getResourceBlobTicket(String resourceURI, String right) {
		try{
			String resp = (String)requestHandler.sendRpcRequest(friendId, "prpl.getResourceBlobTicket", new Object[]{resourceURI, right});
			return new BlobTicket(resp, true);
		} catch(Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		} 
	}

	/**
	 * Returns the server's result as a string in the requested RDF output format.
	 */
	public String runQuery(String query, String outputRDFFormat) {
		try{
			return (String)requestHandler.sendRpcRequest("prpl.runQuery", new Object[]{query, outputRDFFormat});
		} catch(Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		} 

	}

	/**
	 * Results are not buffered; the iterator reads objects from the open response stream as the
	 * caller advances it. Only IOException is caught here.
	 */
	@Override
	public QueryResultIterator runDatalogQuery(String query) {
		try{
			System.err.println("Sending "+serverURL+" query:"+query);
			InputStream ins = requestHandler.sendDatalogQuery(serverURL, query);
			// The iterator is tagged with both PCB ids and the query text.
			return new RemoteQueryResultIterator(PrPlObjectStreamFactory.xstreamReceiverNew(ins), false, null, pcbId, friendId, query);
		} catch(IOException e) {
			log.error(e);
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}

	/**
	 * Sends the query without waiting for results; they are fetched later by id through
	 * respondForRemoteQuery.
	 */
	@Override
	public void runDatalogRemoteQuery(String query) {
		log.debug("client.runDatalogRemoteQuery (friendId:"+friendId+")");
		requestHandler.sendDatalogRemoteQuery(serverURL, query);
	}
	/**
	 * Returns the live connection, so reading the response and closing it are left to the caller.
	 */
	@Override
	public HttpURLConnection respondForRemoteQuery(String remoteQueryId) {
		return requestHandler.respondForRemoteQuery(serverURL, remoteQueryId);
	}
	
	
	@Override
	@Deprecated
	public String closureCommandCoordinatorPost(String id, String command,String hostname) {
		try{
			return (String)requestHandler.sendRpcRequest("prpl.closureCommandCoordinatorPost", new Object[]{id,command,hostname});
		} catch(Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		} 
	}


	@Override
	public void runSocialiteRemoteQuery(SocialiteQuery query) {
		log.debug("client.runDatalogRemoteQuery (friendId:"+friendId+")");
		requestHandler.sendSocialiteRemoteQuery(serverURL, query.toString());
	}
	/**
	 * Like respondForRemoteQuery, hands back an open connection for the given Socialite query id.
	 */
	@Override
	public HttpURLConnection replySocialiteRemoteQuery(String queryId) {
		return requestHandler.replySocialiteRemoteQuery(serverURL,queryId);
		
	}

}
