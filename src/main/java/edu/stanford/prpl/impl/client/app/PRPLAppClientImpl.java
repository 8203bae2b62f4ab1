/*
 * Gives applications one entry point to a PCB, the server found for an owner key through the
 * directory cache. A constructor, or the login steps, obtains a session ticket and builds a
 * ClientRequestHandler from the owner id, user id and ticket. It then hands that handler to an
 * object manager and a semantic-web index manager. Most public methods forward to one of those
 * managers, passing Identity, Group, Device or Resource arguments as URIs, while executeBatch and
 * getBuildInfo send RPCs on the handler directly. The constructor taking a boolean leaves the
 * handler and managers unset, so initPreLogin and then initPostLogin must run before those calls.
 */
package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.BatchRequest;
import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.PRPLSemanticWebManager;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.api.SPARQLQuery;
import edu.stanford.prpl.api.SessionManager;
import edu.stanford.prpl.api.socialite.SocialiteQueryResult;
import edu.stanford.prpl.common.util.BrowserUtils;
import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.IdentityImpl;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.SessionTicket;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application-facing public client interface for the PRPL system.
 */
public class PRPLAppClientImpl implements PRPLAppClient {
	
	private static Log logger = LogFactory.getLog(PRPLAppClientImpl.class);

	/**
	 * Base URL of the owner's PCB, looked up in dirCache from the owner key and handed to the
	 * session manager and the object manager.
	 */
	protected URL pcbApiUrl;
	
	/**
	 * Login page of the owner's PCB; only the ownerId/userId/isWebApp constructor sets it, and
	 * initPreLogin and getLoginURL read it.
	 */
	protected URL pcbLoginUrl;
	
	/**
	 * Built from the owner's key; when owner and user share one key it has the same URI as
	 * userIdentity but is a separate IdentityImpl.
	 */
	protected Identity ownerIdentity;	
	
	protected Identity userIdentity;
	
	protected PRPLObjectManager prplObjectManager;
	
	/**
	 * Backs the index methods: clearIndexOf, pullIndexFrom, pushIndexTo, syncIndexWith and
	 * getIndexLastModifiedDate.
	 */
	protected PRPLSemanticWebManager prplIndexManager;
	
	protected SessionManager prplSessionManager;
	
	private boolean batchMode;
	
	private BatchRequest batchRequest;
	
	protected String ownerId;

	protected String userId;
	
	/**
	 * Fetched in initPreLogin, sent as auth_token to the login page, and exchanged for the session
	 * ticket in initPostLogin.
	 */
	protected String authorizationToken;
	
	/**
	 * Null until a logging-in constructor or initPostLogin sets it; close checks it before
	 * destroying the session.
	 */
	protected SessionTicket sessionTicket;
	
	protected boolean isWebApp;
	
	/**
	 * Shared cache instance that maps an owner key to that owner's PCB and login URLs.
	 */
	protected PRPLDirectoryEntryCache dirCache = PRPLDirectoryEntryCache.getInstance();

	/**
	 * One handler per client, shared by the object manager and the index manager; it carries the
	 * ticket on each request.
	 */
	protected ClientRequestHandler requestHandler;	

	/**
	 * Creates a new PRPL application client. The user and owner have the same identity.
	 * This method looks for the following properties in the prpl.properties file:
	 * <ul>
	 * <li>prpl.user.key = Identity key of the user and owner of the PCB
	 * <li>prpl.user.password = login password of the user and owner of the PCB
	 * </ul>
	 * 
	 * @return PRPLAppClient
	 */
	public static PRPLAppClient newInstance() {
		// Loads the properties only if no one has loaded them yet, then logs in with one key as
		// both owner and user. Any failure, including a failed login inside the constructor, is
		// rethrown as a ClientException that keeps only the cause's message.
		try {
			if (!PRPLProperties.isInitialized()) {
				PRPLProperties.loadProperties();
			}
			String ownerId = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.user.key"));
			String ownerPassword = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.user.password"));		

			return new PRPLAppClientImpl(ownerId, ownerPassword);
		}
		catch (Exception e) {
			throw new ClientException("PrplAppClient initialization failed. " + e.getLocalizedMessage());
		}
	}
		
	/**
	 * Creates a new PRPL application client given a user key. The owner of the PCB is read
	 * from the properties file via this property:
	 * <ul>
	 * <li>prpl.user.key = Identity key of the PCB owner
	 * </ul>
	 * The following property is read as well:
	 * 
	 * <ul>
	 * <li>prpl.app.webapp = true (is this application running from within a web browser)
	 * </ul>
	 * 
	 * @param userId key of the user of the application
	 * @return PRPLAppClient
	 */
	public static PRPLAppClient newInstance(String userId) {
		// Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
		// prpl.app.webapp property means a desktop client. The returned client is not logged in:
		// initPreLogin and initPostLogin must follow.
		try {
			if (!PRPLProperties.isInitialized()) {
				PRPLProperties.loadProperties();
			}
			String ownerId = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.user.key"));
			boolean isWebApp = Boolean.valueOf(PRPLProperties.getProperty("prpl.app.webapp"));
							
			return new PRPLAppClientImpl(ownerId, userId, isWebApp);
		}
		catch (Exception e) {
			throw new ClientException("PrplAppClient initialization failed." + e.getLocalizedMessage());
		}
	}	
	
	/**
	 * One user logs in and the owner/user of the PCB is the same.
	 * 
	 * @param pcbUserKey
	 * @param userPassword
	 */
	public PRPLAppClientImpl(String pcbUserKey, String userPassword) {			
			// Both the PCB URL and the identity URI come from the same key, because owner and user
			// are one person here.
			URL hostURL = dirCache.getPcbURL(pcbUserKey);
			String identityURI = URIUtils.getIdentityURI(pcbUserKey);
	
			this.userId = pcbUserKey;
			this.ownerId = pcbUserKey;
			this.pcbApiUrl = hostURL;
			
			// The session manager must exist before the ticket is requested, and the ticket before
			// the handler, which the managers then share.
			this.prplSessionManager = AppClientSessionManagerImpl.getInstance(pcbApiUrl, userId);
					
			this.sessionTicket = prplSessionManager.getSessionTicket(pcbUserKey, userPassword);
			this.requestHandler = new ClientRequestHandler(ownerId, userId, sessionTicket, dirCache);
			this.prplObjectManager = new AppClientPRPLObjectManagerImpl(requestHandler, pcbApiUrl);
			this.prplIndexManager = new AppClientPRPLSemanticWebManagerImpl(requestHandler);
			this.batchMode = false;
			
			// Two distinct IdentityImpl objects are built from the same URI.
			this.ownerIdentity = new IdentityImpl(identityURI, prplObjectManager);
			this.userIdentity = new IdentityImpl(identityURI, prplObjectManager);
		
	}

	/**
	 * Logs the given user in to the PCB of the given owner.
	 * 
	 * @param pcbOwnerKey
	 * @param userKey
	 * @param userPassword
	 */
	public PRPLAppClientImpl(String pcbOwnerKey, String userKey, String userPassword) {			
			// The server is the owner's PCB, but the login there uses the user's key and password.
			URL hostURL = dirCache.getPcbURL(pcbOwnerKey);
			String identityURI = URIUtils.getIdentityURI(userKey);
	
			this.userId = userKey;
			this.ownerId = pcbOwnerKey;
			this.pcbApiUrl = hostURL;
			this.prplSessionManager = AppClientSessionManagerImpl.getInstance(pcbApiUrl, userId);
			this.sessionTicket = prplSessionManager.getSessionTicket(userKey, userPassword);
			this.requestHandler = new ClientRequestHandler(ownerId, userId, sessionTicket, dirCache);
			this.prplObjectManager = new AppClientPRPLObjectManagerImpl(requestHandler, pcbApiUrl);
			this.prplIndexManager = new AppClientPRPLSemanticWebManagerImpl(requestHandler);
			this.batchMode = false;
			
			this.ownerIdentity = new IdentityImpl(URIUtils.getIdentityURI(pcbOwnerKey), prplObjectManager);
			this.userIdentity = new IdentityImpl(identityURI, prplObjectManager);		
	}
	
	/**
	 * Use this constructor when working with the two tier login design; call
	 * initPreLogin and initPostLogin afterwards.
	 * 
	 * @param ownerId
	 * @param userId
	 * @param isWebApp
	 */
	public PRPLAppClientImpl(String ownerId, String userId, boolean isWebApp) {
		// Only the URL lookups are guarded; a failure to find the owner's URLs is logged and
		// rethrown as a ClientException.
		try {
			this.ownerId = ownerId;
			this.userId = userId;
			this.isWebApp = isWebApp;
			this.pcbApiUrl = dirCache.getPcbURL(ownerId);
			this.pcbLoginUrl = dirCache.getLoginURL(ownerId);
		}
		catch (Exception e) {
			logger.error(e);
			throw new ClientException("PRPLAppClient instantication failed. " + e.getLocalizedMessage());
		}		
		// Ticket, handler, managers and identities stay unset here, so delegating methods cannot
		// be used until initPostLogin has run.
		this.prplSessionManager = AppClientSessionManagerImpl.getInstance(pcbApiUrl, userId);
	}	
	
	/**
	 * Creates a client from an existing session ticket.
	 * @param sTix
	 */
	public PRPLAppClientImpl(SessionTicket sTix) {
		// The given ticket supplies the owner and user ids and is used as is. The session manager
		// is there so that close can end the ticket's session.
		String ownerURI = URIUtils.getIdentityURI(sTix.getOwnerId());
		String userURI = URIUtils.getIdentityURI(sTix.getUserId());
		this.userId = sTix.getUserId();
		this.ownerId = sTix.getOwnerId();
		// The PCB is looked up from the ticket's owner id, so the ticket alone decides which
		// server receives requests.
		this.pcbApiUrl = dirCache.getPcbURL(this.ownerId);
		this.prplSessionManager = AppClientSessionManagerImpl.getInstance(pcbApiUrl, userId);
		this.sessionTicket = sTix;
		this.requestHandler = new ClientRequestHandler(ownerId, userId, sessionTicket, dirCache);
		this.prplObjectManager = new AppClientPRPLObjectManagerImpl(requestHandler, pcbApiUrl);
		this.prplIndexManager = new AppClientPRPLSemanticWebManagerImpl(requestHandler);
		this.batchMode = false;
		
		this.ownerIdentity = new IdentityImpl(ownerURI, prplObjectManager);
		this.userIdentity = new IdentityImpl(userURI, prplObjectManager);
	}
	
	/**
	 * Prepares the application for redirection to the PCB login service
	 */
	public void initPreLogin() {
		try {
			// For a web app only the token is fetched here, and getLoginURL builds the address to
			// send the browser to. Otherwise the default browser opens the login page with the
			// token and user id as query parameters. The thread then blocks on System.in until the
			// user presses Enter, so initPostLogin runs only after the login.
			this.authorizationToken = prplSessionManager.getAuthorizationToken();
			if (!this.isWebApp) {
				BrowserUtils.launchDefaultBrowser(pcbLoginUrl.toURI().toASCIIString()+"?auth_token="+this.authorizationToken+"&prpl_id="+this.userId);
				System.out.println("Hit enter once you are logged in.");
				System.in.read();			
			}
		}
		catch (Exception e) {
			logger.error(e);
			throw new ClientException("Prelogin initialization failed. " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Completes initialization of the application after login
	 */
	public void initPostLogin() {
		try {
			String userURI = URIUtils.getIdentityURI(this.userId);
			String ownerURI = URIUtils.getIdentityURI(this.ownerId);
			// Exchanges the token from initPreLogin for a ticket; without a prior initPreLogin the
			// token is still null. The handler, managers and identities are then rebuilt in the
			// same order as in the logging-in constructors.
			this.sessionTicket = prplSessionManager.getSessionTicket(this.authorizationToken);			
			this.requestHandler = new ClientRequestHandler(this.ownerId, this.userId, this.sessionTicket, dirCache);
			this.prplObjectManager = new AppClientPRPLObjectManagerImpl(requestHandler, this.pcbApiUrl);
			this.prplIndexManager = new AppClientPRPLSemanticWebManagerImpl(requestHandler);
			this.batchMode = false;
			
			this.ownerIdentity = new IdentityImpl(ownerURI, prplObjectManager);
			this.userIdentity = new IdentityImpl(userURI, prplObjectManager);
		}
		catch (Exception e) {
			logger.error(e);
			throw new ClientException("Post login initialization failed. " + e.getLocalizedMessage());
		}		
	}
	
	public void close() {
		// A client whose ticket was never obtained has no session to destroy, and no request
		// handler to shut down.
		if (this.sessionTicket != null) {
			prplSessionManager.destroySession(this.sessionTicket.getSessionId());
		}		
		if (requestHandler != null)
			requestHandler.shutdown();
	}
	
    @Override
    protected void finalize() throws Throwable {
       super.finalize();
       this.clone();
    }
	
	/**
	 * The whole batch travels as the single parameter of one prpl.multicall RPC. The reply is cast
	 * to an array and wrapped by Arrays.asList, giving a fixed-size list backed by that array. Any
	 * failure, including a reply that is not an Object[], is converted by ClientExceptionHandler
	 * and thrown.
	 */
	public List<?> executeBatch(BatchRequest batch) {
		try {
			Object[] resp = (Object[])requestHandler.sendRpcRequest("prpl.multicall", new Object[] { batch.getBatch() });
			return Arrays.asList(resp);
		}
		catch (Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}
	
	public URL getLoginURL() {
		try {
			String userId = URLEncoder.encode(this.userId, "UTF-8");
			String loginURL = this.pcbLoginUrl.toURI().toASCIIString()+"?auth_token="+StringUtils.trimEvenNull(this.authorizationToken)+"&prpl_id="+userId;
			return new URL(loginURL);
		}
		catch (URISyntaxException e) {
			// Each of the three checked failures is only logged, and the method falls through to
			// return null, so callers must handle a null URL.
			logger.error("", e);
		}
		catch (MalformedURLException e) {
			logger.error("", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		}
		return null;
	}
	
	public URL getServerURL() {
		return this.pcbApiUrl;
	}
	
	public boolean clearIndexOf(Identity identity) {
		// Clears the index entries tied to that identity's URI; the result is the index manager's.
		return prplIndexManager.clear(identity.getURI());
	}

	public BlobResource createBlobResource() {
		return prplObjectManager.getResourceManager().createBlobResource();
	}

	public BlobResource createBlobResource(Device blobDevice) {
		// The blob is created on the given device, which is passed on by its URI.
		return prplObjectManager.getResourceManager().createBlobResource(blobDevice.getURI());
	}

	public Group createGroup(String groupName) {
		return prplObjectManager.getGroupManager().createGroup(groupName);
	}

	public Resource createResource() {
		return prplObjectManager.getResourceManager().createResource();
	}

	public boolean removeResource(Resource resource) {
		// The resource manager takes an array of URIs, so the single resource becomes a
		// one-element array.
		return prplObjectManager.getResourceManager().destroyResource(new String[]{resource.getURI()});
	}
	
	public Device[] getAllBlobServerDevices() {
		return prplObjectManager.getDeviceManager().getAllBlobServerDevices();
	}

	public Device[] getAllDevices() {
		return prplObjectManager.getDeviceManager().getAllDevices();
	}

	public Group[] getAllGroups() {
		return prplObjectManager.getGroupManager().getAllGroups();
	}

	public Identity[] getAllIdentities() {
		return prplObjectManager.getIdentityManager().getAllIdentities();
	}
	
	public List<Resource> getAllResourcesFrom(Identity identity) {
		return prplObjectManager.getResourceManager().getAllResourcesFrom(identity.getURI());
	}

	public List<Resource> getAllResourcesSharedWithGroup(Group group) {
		return prplObjectManager.getResourceManager().getAllResourcesSharedWithGroup(group.getURI());
	}

	public List<Resource> getAllResourcesSharedWithIdentity(Identity identity) {
		return prplObjectManager.getResourceManager().getAllResourcesSharedWithIdentity(identity.getURI());
	}

	public Device getDevice(String deviceName) {
		// Device URIs are built from the owner's key, so the name is resolved among the owner's
		// devices, not the user's.
		String deviceURI = URIUtils.getDeviceURI(ownerIdentity.getKey(), deviceName);
		return prplObjectManager.getDeviceManager().getDevice(deviceURI);
	}

	public Group getGroupByName(String groupName) {
		return prplObjectManager.getGroupManager().getGroupByName(groupName);
	}

	public Group getGroupByURI(String groupURI) {
		return prplObjectManager.getGroupManager().getGroupByURI(groupURI);
	}

	public Identity getIdentityByKey(String key) {
		return prplObjectManager.getIdentityManager().getIdentityByKey(key);
	}

	/**
	 * The create flag is passed straight through to the identity manager.
	 */
	public Identity getIdentityByURI(String identityURI, boolean create) {
		return prplObjectManager.getIdentityManager().getIdentityByURI(identityURI, create);
	}

	public long getIndexLastModifiedDate() {
		return prplIndexManager.getLastModifiedDate();
	}

	public Group getPublicGroup() {
		return prplObjectManager.getGroupManager().getPublicGroup();
	}
	
	public Group getFriendsGroup() {
		return prplObjectManager.getGroupManager().getFriendsGroup();
	}
	
	public boolean pullIndexFrom(Identity identity) {
		// Pull, push and sync all take the other identity's URI as the peer for the index
		// exchange.
		return prplIndexManager.pullFrom(identity.getURI());
	}

	public boolean pushIndexTo(Identity identity) {
		return prplIndexManager.pushTo(identity.getURI());
	}

	public QueryResultIterator runQuery(String query) {
		return prplObjectManager.getQueryManager().runQuery(query);
	}

	public QueryResultIterator runQuery(String query, QueryResultIterator.Solution initialBinding) {
		return prplObjectManager.getQueryManager().runQuery(query, initialBinding);
	}

	public boolean syncIndexWith(Identity identity) {
		return prplIndexManager.syncWith(identity.getURI());
	}

	public BlobResource getBlobResource(String resourceURI) {
		return prplObjectManager.getResourceManager().getBlobResource(resourceURI);
	}

	public Resource getResource(String resourceURI) {
		return prplObjectManager.getResourceManager().getResource(resourceURI);
	}

	public Identity getOwnerIdentity() {
		return this.ownerIdentity;
	}

	public Identity getUserIdentity() {
		return this.userIdentity;
	}

	public List<BlobResource> getAllBlobResourcesByContentHash(String contentHash) {
		return prplObjectManager.getResourceManager().getAllBlobResourcesByContentHash(contentHash);
	}

	public BlobResource createBlobResource(Device blobDevice, String sourceURI) {
		// Same as the device-only overload, with sourceURI passed along to the resource manager.
		return prplObjectManager.getResourceManager().createBlobResource(blobDevice.getURI(),sourceURI);
	}

	public Device getCurrentDevice() {
		return prplObjectManager.getDeviceManager().getCurrentDevice();
	}

	public boolean removeGroup(Group group) {
		// Wrapped as a one-element URI array, like removeResource and removeIdentity.
		return prplObjectManager.getGroupManager().removeGroup(new String[]{group.getURI()});
	}

	public boolean removeIdentity(Identity identity) {
		return prplObjectManager.getIdentityManager().removeIdentity(new String[]{identity.getURI()});
	}

	public QueryResultIterator runQueryOn(String query, Identity identity) {
		// Unlike runQuery, this passes the identity's URI so the query targets that identity.
		return prplObjectManager.getQueryManager().runQueryOn(query, identity.getURI());
	}

	public QueryResultIterator runDatalogQuery(String queryStr) {
		return prplObjectManager.getQueryManager().runDatalogQuery(queryStr);
	}

	public SocialiteQueryResult runSocialiteQuery(String query) {
		return prplObjectManager.getQueryManager().runSocialiteQuery(query);
	}	
	
	public void killStandingQuery(String query) {
		prplObjectManager.getQueryManager().killStandingQuery(query);
		
	}

	public QueryResultIterator runQuery(SPARQLQuery query) {
		return prplObjectManager.getQueryManager().runQuery(query);
	}

	public String getBuildInfo() {
		try {
			// Sent with no parameters; the reply is cast to String, and any failure, a non-string
			// reply included, goes through ClientExceptionHandler.
			return (String)requestHandler.sendRpcRequest("prpl.getBuildInfo", new Object[] {});
		}
		catch (Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}

	/**
	 * Only read by initPreLogin, so it matters only if set before that call.
	 */
	public void setIsWebApp(boolean isWebApp) {
		this.isWebApp = isWebApp;		
	}

	public String getOwnerID() {
		return this.ownerId;
	}

	public String getUserID() {
		return this.userId;
	}

	public List<Resource> getAllResourcesByPropertyValue(String propertyURI,
			Object value) {
				return prplObjectManager.getResourceManager().getAllResourcesByPropertyValue(propertyURI,value);
	}
}
