/*
 * Extends the application client with a variant that holds its own XML-RPC client for a host URL
 * and can check whether the owner's remote server answers a heartbeat. newInstance reads the
 * owner's key, password and cache port from PRPLProperties and points the client at the loopback
 * host. Each create method records the requested URI in a list kept per instance, and
 * getNewResourceURI checks that list so it does not hand out the same URI twice. When the device
 * URI is empty, blob creation picks the first blob server device, but only while the remote side
 * answers.
 */
package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.XmlRpcUtils;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.cache.Heartbeat;
import edu.stanford.prpl.impl.client.ClientConnectionException;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.directory.DirectoryClient;
import edu.stanford.prpl.impl.directory.DirectoryCommon;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

public class PRPLAppClientCacheableImpl extends PRPLAppClientImpl {
 
 private XmlRpcClient xmlRpcClient;
 
 /**
  * Built on the first isOnline call that succeeds, from the owner's directory entry, and reused by
  * every later call.
  */
 private Heartbeat remoteHeartbeat;
 
 /**
  * URIs passed to this instance's create methods; getNewResourceURI checks new URIs against this
  * list.
  */
 private List<String> createdResourceURIs; 

 //constructor for webapp
 public PRPLAppClientCacheableImpl( String ownerId, String userId,
     boolean isWebApp ) {
   // Only the URL constructor sets xmlRpcClient, since this one has no password for the local cache;
   // getAllCachedBlobResourcesFrom needs an instance built that way.
   super( ownerId, userId, isWebApp );  
   remoteHeartbeat = null;
   createdResourceURIs = new LinkedList<String>();
 }

 //constructor for local pcbapp
 public PRPLAppClientCacheableImpl( URL hostURL, String prplId,
       String prplPassword ) {
    super( prplId, prplPassword );
    xmlRpcClient = XmlRpcUtils.getXmlRpcClient( hostURL, prplId, prplPassword );
    remoteHeartbeat = null;
    createdResourceURIs = new LinkedList<String>();
 }
 
 /**
  * Create local instance of PRPLAppClient.
  * 
  * @return local instance of PRPLAppClient
  */
 public static PRPLAppClient newInstance() {
   try {
     if( !PRPLProperties.isInitialized() )
       PRPLProperties.loadProperties();

     String ownerId = StringUtils.trimEvenNull(
       PRPLProperties.getProperty( "prpl.user.key" ) );
     String ownerPassword = StringUtils.trimEvenNull(
       PRPLProperties.getProperty( "prpl.user.password" ) );

     String apiPort = PRPLProperties.getProperty( "prpl.cache.port" );
     String apiName = PRPLProperties.getProperty( 
       "prpl.device.server.api.name", PRPLConstants.DEFAULT_API_NAME );

     // Uses port 49911 when prpl.cache.port is unset. A port that is not a number makes parseInt
     // throw, and that exception is rethrown below as a ClientException carrying its message.
     int remotePort = apiPort != null ? Integer.parseInt( apiPort ) : 49911;
     URL prplApiUrl = new URL( "http://127.0.0.1:" + 
       remotePort + "/" + apiName + "/" );

     return new PRPLAppClientCacheableImpl(
     	prplApiUrl, ownerId, ownerPassword );
   } catch( Exception e ) {
     throw new ClientException( "PrplAppClient initialization failed. "
       + e.getLocalizedMessage() );
   }
 }

 public List<BlobResource> getAllCachedBlobResourcesFrom( Identity id ) { 
   List<BlobResource> rsrcs = new LinkedList<BlobResource>();
   try {
     Object[] response = ( Object[] )xmlRpcClient.execute( 
       "prpl.getAllCachedBlobResourcesFrom", 
       new Object[] { id.getURI() } );
     // The XML-RPC reply is a plain Object array, so it is copied into a String array of resource
     // URIs before each URI is resolved through getBlobResource.
     String[] fileNames = CollectionUtils.copyOf(
     	response, response.length, String[].class );
     for ( String resourceURI : fileNames ) 
       rsrcs.add( getBlobResource( resourceURI ) );
   } catch( XmlRpcException e ) {
     // An XML-RPC failure is not taken for an empty list.
     throw ClientExceptionHandler.handleAndReturn( e );
   }
   return rsrcs;
 }

 public boolean isOnline() {
   // The directory lookup runs only while no heartbeat is cached. If any step fails, false is
   // returned and nothing is stored, so the next call tries again.
   if( remoteHeartbeat == null ) {
     try {
       String ownerId = StringUtils.trimEvenNull( 
         PRPLProperties.getProperty( "prpl.user.key" ) );
       DirectoryClient dirClient = 
         DirectoryClient.getGlobalDirectoryServiceClient();
       Map<String, String> entry = dirClient.getEntry( 
  				URIUtils.getIdentityURI( ownerId ) );
       URL prplApiUrl = new URL( entry.get( DirectoryCommon.PCB_SERVER_API_URL ) );
       remoteHeartbeat = new Heartbeat( prplApiUrl );
     } catch( Exception e ) {
       return false;
     }
   }
   return remoteHeartbeat.sendHeartBeat();
 }

 public String getNewResourceURI( ) {
   // Each try builds a URI from the owner's key and a random UUID and rejects it only if it is
   // already in createdResourceURIs. Null is returned only after 1000000 rejections.
   for( int i = 0; i < 1000000; i++ ) {
     String resourceURI = URIUtils.getResourceURI(  
     	prplObjectManager.getOwnerIdentity().getKey( ), 
     	UUID.randomUUID( ).toString( ) );
     if( !createdResourceURIs.contains( resourceURI ) ) {
       return resourceURI;
     }
   }
   return null;
 }

 public Resource createResourceByURI( String resourceURI ) {
   // The existing resource is fetched first, so that if the server create call throws
   // ClientConnectionException, this fetched object is still returned.
   Resource r = getResource( resourceURI );
   try {
     // The URI is recorded before the server call, so it counts as taken even when creation fails.
     createdResourceURIs.add( resourceURI );
     r = prplObjectManager.getResourceManager().createResourceByURI( 
       resourceURI );
   } catch ( ClientConnectionException cce ) {
   }
   
   return r;
 }

 public BlobResource createBlobResourceByURI( String resourceURI ) {
   BlobResource b = getBlobResource( resourceURI );
   try {
     createdResourceURIs.add( resourceURI );
     b = prplObjectManager.getResourceManager().createBlobResourceByURI( 
       resourceURI );
   } catch ( ClientConnectionException cce ) {
     //nothing right now.
   }
   return b;
 }

 public BlobResource createBlobResourceByURI( String resourceURI,
 	String deviceURI ) {
   BlobResource b = getBlobResource( resourceURI );
   String device = deviceURI;
   try {
     // An empty device URI is replaced by the first blob server device, but only when the remote
     // server answers a heartbeat. Otherwise the empty string is passed on unchanged.
     if ( isOnline() && deviceURI.length() == 0 ) {
      	Device[] blobDevices = getAllBlobServerDevices();
      	if ( blobDevices != null && blobDevices.length > 0 )
      		device = blobDevices[ 0 ].getURI();
     }
     createdResourceURIs.add( resourceURI );
     b = prplObjectManager.getResourceManager().createBlobResourceByURI( 
       resourceURI, device );
   } catch ( ClientConnectionException cce ) {
     //nothing right now.
   }
   return b;
 }
	
 public BlobResource createBlobResourceByURI( String resourceURI,
 	String deviceURI, String sourceResourceURI ) {
   BlobResource b = getBlobResource( resourceURI );
   String device = deviceURI;
   try {
     // Same device choice as the two-argument overload, with the source resource URI passed on to
     // the resource manager.
     if ( isOnline() && deviceURI.length() == 0 ) {
	    Device[] blobDevices = getAllBlobServerDevices();
    	if ( blobDevices != null && blobDevices.length > 0 )
    		device = blobDevices[ 0 ].getURI();
     }
     createdResourceURIs.add( resourceURI );
     b = prplObjectManager.getResourceManager().createBlobResourceByURI( 
    		 resourceURI, device, sourceResourceURI );
   } catch ( ClientConnectionException cce ) {
     //nothing right now.
   }
   return b;
 }
}
