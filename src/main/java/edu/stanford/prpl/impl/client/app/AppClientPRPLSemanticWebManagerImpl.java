package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.PRPLSemanticWebManager;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;

/**
 * Client side SemanticWebManager that forwards each call as an RPC request.
 */
public class AppClientPRPLSemanticWebManagerImpl
	implements PRPLSemanticWebManager {
  
  ClientRequestHandler requestHandler;
  
  /**
   * Allocate SemanticWebManager.
   * 
   * @param requestHandler
   */
  public AppClientPRPLSemanticWebManagerImpl( ClientRequestHandler requestHandler ) { 
    this.requestHandler = requestHandler;
  }
  
  /**
   * Request a clear for the given URI.
   * 
   * @param dataSyncTypeURI
   * @return success.
   */
  public boolean clear( final String dataSyncTypeURI ) {
    try {
    	// The cast unboxes a Boolean reply, so a null reply throws NullPointerException, which the
    	// catch below hands to ClientExceptionHandler.
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.clear", 
		    new Object[]{ dataSyncTypeURI } );
    } catch ( Exception e ) {
      // handleAndReturn gives back an exception that is thrown here, so this method never returns
      // a value after a failure.
      throw ClientExceptionHandler.handleAndReturn( e );
    }
  }

  /**
   * The last modified date.
   * 
   * @return millis of the last modification, 0 if unknown.
   */
	public long getLastModifiedDate( ) {
		try {
			// this might be null
		  Long time = ( Long )requestHandler.sendRpcRequest( 
		    "prpl.getLastModifiedDate", new Object[0] );
		  // A null reply becomes 0, matching the documented "0 if unknown"; unboxing null directly
		  // would throw.
		  return time != null ? time : 0;
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }
	}

  /**
   * Pull updates from the given URI.
   * 
   */
  public boolean pullFrom(final String dataSyncTypeURI  ) {
    try {
    	// Same contract as clear: the Boolean reply is unboxed and any failure is rethrown through
    	// ClientExceptionHandler.
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.pullFrom", 
		    new Object[]{ dataSyncTypeURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
  }
  
  /**
   * Push updates to the given URI.
   * 
   */
	public boolean pushTo(final String dataSyncTypeURI  ) {
    try {
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.pushTo", 
    			new Object[]{ dataSyncTypeURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
  }
	
  /**
   * Sync with the given URI.
   * 
   * @param dataSyncTypeURI
   */
	public boolean syncWith( final String dataSyncTypeURI  ) {
    try {
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.syncWith", 
    			new Object[]{ dataSyncTypeURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
  }
}
