package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.SessionManager;
import edu.stanford.prpl.common.util.XmlRpcUtils;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.security.SessionTicket;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * Provides functionality to get a Authorization Token and a Session Ticket
 * for PRPLApp.
 */
public class AppClientSessionManagerImpl implements SessionManager {
  
  /**
   * Every call goes straight over this client, not through ClientRequestHandler.
   */
  private XmlRpcClient xmlRpcClient;
  
  /**
   * Static method to acquire SessionManager instance.
   * 
   * @param hostURL
   * @param userId
   * @return Local Instance of SessionManager for PRPLApp
   */
  public static SessionManager getInstance( URL hostURL, String userId ) {
    // Builds the client from the URL and userId only; the three-argument constructor also passes a
    // password.
    return new AppClientSessionManagerImpl( 
      XmlRpcUtils.getXmlRpcClient( hostURL, userId ) );
  }
  
  public AppClientSessionManagerImpl( XmlRpcClient xmlRpcClient ) {
    this.xmlRpcClient = xmlRpcClient;
  }
  
  /**
   * @param hostURL - The URL of the remote service for
   *                  this client to connect to.
   * @param userId - The userId of the client to be used
   *                 to authenticate this AppClient.
   * @param userPassword - The password for the client to authenticate PRPLApp.
   */
  public AppClientSessionManagerImpl( URL hostURL, 
                                      String userId,
                                      String userPassword ) {
    this.xmlRpcClient = XmlRpcUtils.getXmlRpcClient( hostURL, userId, 
                                                     userPassword );
  }
  
  /** 
   * {@inheritDoc}
   */
  public String getAuthorizationToken() {
    String authToken = null;
    try {
      // The initial null is returned only if the server itself replies null; failures throw
      // instead.
      authToken = ( String )xmlRpcClient.execute( 
        "prpl.getAuthorizationToken", new Object[] { } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }
    return authToken;
  }

  /**
   * {@inheritDoc}
   */
  public SessionTicket getSessionTicket( String authorizationToken ) {
    SessionTicket sTix = null;
    try {
      String session = ( String )xmlRpcClient.execute(
        "prpl.getSessionTicket", new Object[]{ authorizationToken } );
      // The ticket wraps the raw string the server returned, and a null reply reaches the
      // SessionTicket constructor as is.
      sTix = new SessionTicket( session, true );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }     
    return sTix;
  }
  
  /**
   * Renews the session with the given ticket id.
   */
  public SessionTicket renewSession( String sessionTicketId ) {
    SessionTicket sTix = null;
    try {
      // Returns a new SessionTicket built from the reply; no existing ticket object is changed.
      String session = ( String )xmlRpcClient.execute(
        "prpl.renewSession", new Object[]{ sessionTicketId } );
      sTix = new SessionTicket( session, true );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }     
    return sTix;
  }

  /**
   * {@inheritDoc}
   */
  public boolean destroySession( String sessionTicketId ) {
    try {
      // Unboxing a null reply throws NullPointerException, which is rethrown through
      // ClientExceptionHandler.
      return ( boolean )xmlRpcClient.execute(
        "prpl.destroySession", new Object[]{ sessionTicketId } );           
    } catch ( Exception e ) { 
    	throw ClientExceptionHandler.handleAndReturn( e ); 
    }
  }

  /**
   * Requests a session ticket with the given key and password.
   */
  public SessionTicket getSessionTicket(String key, String password) {
    SessionTicket sTix = null;
    try {
      // Uses the same RPC name as the one-argument overload, so only the argument count tells the
      // two requests apart.
      String session = ( String )xmlRpcClient.execute(
        "prpl.getSessionTicket", new Object[]{ key, password } );
      sTix = new SessionTicket( session, true );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }     
    return sTix;
  }
}
