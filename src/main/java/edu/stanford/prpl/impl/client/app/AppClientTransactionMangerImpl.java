/*
 * Forwards each transaction call for a resource URI to the server as an RPC through the shared
 * ClientRequestHandler. The method name is prpl. followed by the operation, and the URI is the
 * only argument. The reply is cast to boolean and returned. Any exception is passed to
 * ClientExceptionHandler, and the exception it returns is thrown.
 */
package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.TransactionManager;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;

public class AppClientTransactionMangerImpl implements TransactionManager {
  
  ClientRequestHandler requestHandler;
  
  public AppClientTransactionMangerImpl( ClientRequestHandler requestHandler ) {
    this.requestHandler = requestHandler;
  }

	public boolean abortTransaction( String resourceURI ) {
    try {
    	// Unboxing the reply throws if the server returns null or a non-Boolean value, and that
    	// exception is caught by the catch below.
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.abortTransaction", 
    			new Object[]{ resourceURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
	}

	public boolean commitTransaction( String resourceURI ) {
    try {
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.commitTransaction", 
    			new Object[]{ resourceURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
	}

	public boolean isTransactionInProcee( String resourceURI ) {
    try {
    	return ( boolean )requestHandler.sendRpcRequest( 
    			"prpl.isTransactionInProcee", new Object[]{ resourceURI } );
    } catch ( Exception e ) {
      throw ClientExceptionHandler.handleAndReturn( e );
    }			
	}

	public boolean startTransaction( String resourceURI ) {
    try {
    	return ( boolean )requestHandler.sendRpcRequest( "prpl.startTransaction", 
    			new Object[] { resourceURI } );
    } catch ( Exception e ) {
  	 throw ClientExceptionHandler.handleAndReturn( e );
    }
	}

}
