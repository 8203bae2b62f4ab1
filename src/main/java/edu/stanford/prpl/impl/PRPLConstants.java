/*
 * Holds only static constants shared across the implementation, with no methods or state: URI
 * prefixes, server ports and identifier prefixes, URL path segments, timeouts, and the string keys
 * and codes of the request and response protocol. Some constants are built from others elsewhere;
 * for example PRPLObjectImpl forms NAME_URI, TAG_URI and PRPL_URI by appending a word to
 * PRPL_PREFIX, and TYPE_URI by appending type to RDF_PREFIX. A value here is part of what other
 * code and peers match on, so changing a string alters every place that compares against it.
 */
package edu.stanford.prpl.impl;

/**
 * Contains global constants, to be protected only if such constants
 * makes "more sense" when hidden.
 *
 */
public class PRPLConstants {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // URI CONSTANTS
	//
	// The constants that denote the prefixes of important URIs.
	//
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final String NSID10_FLAG = "NSDI10: ";
    /**
     * Ends with a hash, so a property name appended directly gives a full property URI, for
     * example PRPL_PREFIX plus name for NAME_URI.
     */
    public static final String PRPL_PREFIX = "http://prpl.stanford.edu/#";
    /**
     * Each object prefix uses the prpl scheme and ends with a slash, so a prefix check on a URI
     * can tell identities, groups, resources and devices apart.
     */
    public static final String IDENTITY_URI_PREFIX = "prpl://identity/";
    public static final String GROUP_URI_PREFIX = "prpl://group/";
    public static final String RESOURCE_URI_PREFIX = "prpl://resource/";
    public static final String DEVICE_URI_PREFIX = "prpl://device/";
    /**
     * The standard RDF syntax namespace, which PRPLObjectImpl extends with type to form TYPE_URI.
     */
    public static final String RDF_PREFIX = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String POLICY_URI_PREFIX = "prpl://policy/";
    public static final String SERVICE_URI_PREFIX = "prpl://service/";
    public static final String SECURITY_URI_PREFIX = "prpl://security/";
    /**
     * Bare scheme names without a colon or slashes.
     */
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";


    //////////////////////////////////////////////////////////////////////////////////////////////
    // PCB CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final int DEFAULT_PCB_PORT = 49910;
    /**
     * Each SSL port is its plain counterpart plus 10000: 49910 becomes 59910 for the PCB and 49911
     * becomes 59911 for the blob server.
     */
    public static final int DEFAULT_PCB_SSL_PORT = 59910;
    public static final int DEFAULT_BLOB_SERVER_PORT = 49911;
    public static final int DEFAULT_BLOB_SERVER_SSL_PORT = 59911;
    /**
     * Each identifier prefix ends with a hyphen, so the text that follows is kept apart from the
     * prefix.
     */
    public static final String DEFAULT_PCB_ID_PREFIX = "PCB-";
    public static final String DEFAULT_BLOB_SERVER_ID_PREFIX = "BS-";
    public static final String DEFAULT_POST_SERVER_ID_PREFIX = "POST-";
    //default header size 16K, too big request will be rejected immediately by the server.
    public static final int DEFAULT_HEADER_SIZE = 16384;
    /**
     * Bare path segments with no leading or trailing slash.
     */
    public static final String DEFAULT_WEB_PATH = "www";
    public static final String DEFAULT_API_PATH = "api";

	//The cache proxy port number
	public static final int DEFAULT_CACHE_PORT = 59912;

    //The default api name for the applet.
    public static final String DEFAULT_API_NAME = "prpl";
    /**
     * Both this and the api name are lowercase words without separators.
     */
    public static final String DEFAULT_BLOBFETCH_API_NAME = "blob";
    public static final String DEFAULT_HANDLER_PREFIX = "prpl";

    //How often to checkpoint the index
    public static final int DEFAULT_INDEX_CHECKPOINT_PERIOD = 5 * 60;

    //How often to heartbeat with the junction
    public static final int DEFAULT_HEARTBEAT_PERIOD = 5 * 60;

    //The default serialization format for the PRPLPortal (used in JSON to N3)
    public static final String DEFAULT_SERIALIZATION_LANG = "N3";

    //default expiration of short-lived ticket for blob retrieval
    public static final int DEFAULT_BLOB_TICKET_EXPIRATION = 60*60*1000;

    ///////////////////////////////////////////////////////////////////
	// HTTP Constants
	///////////////////////////////////////////////////////////////////////////
	public static final String MIME_APPLICATION_OCTET_STREAM = "application/octet-stream";


	///////////////////////////////////////////////////////////////////////////
	// PRPL PROTOCOL AND COMMAND CONSTANTS
	//////////////////////////////////////////////////////////////////////////
	//Default times out of PRPL request.
    public static final int PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT = 30000; //30 seconds
    /**
     * Given in milliseconds, so 30000 is the 30 seconds stated beside it, the same as the read
     * timeout above.
     */
    public static final int PRPL_X_REQUEST_DEFAULT_TIMEOUT = 30000; //30 seconds

    /**
     * Names of request fields and commands; only the string values travel to the peer, and several
     * differ from their constant names.
     */
    public static final String PRPL_X_REQUEST = 					"PRPL_X_REQUEST_PROTOCOL";
    public static final String PRPL_X_REQUEST_PARAM_1 = 			"PRPL_X_REQUEST_PARAM_1";
	public static final String PRPL_X_REQUEST_PARAM_2 = 			"PRPL_X_REQUEST_PARAM_2";
	public static final String PRPL_X_REQUEST_PARAM_3 = 			"PRPL_X_REQUEST_PARAM_3";
    public static final String PRPL_X_REQUEST_PARAMS = 				"PRPL_X_REQUEST_PARAMS";
    public static final String PRPL_X_REQUEST_PARAM_TICKET = 		"PRPL_X_REQUEST_PARAM_TICKET";
    /**
     * The value reads AUTHORIZATION while the constant name reads AUTHENTICATION; matching must
     * use the value.
     */
    public static final String PRPL_X_REQUEST_AUTHENTICATION = 		"PRPL_X_REQUEST_AUTHORIZATION";
	public static final String PRPL_X_REQUEST_PING = 				"PRPL_X_REQUEST_PING";
    public static final String PRPL_X_REQUEST_BLOB_READ = 			"PRPL_X_PROTOCOL_BLOB_READ";
	public static final String PRPL_X_REQUEST_BLOB_WRITE = 			"PRPL_X_PROTOCOL_BLOB_WRITE";
	public static final String PRPL_X_REQUEST_QUERY = 				"PRPL_X_PROTOCOL_QUERY";
	public static final String PRPL_X_REQUEST_DATALOG_QUERY = 		"PRPL_X_REQUEST_DATALOG_QUERY";
	public static final String PRPL_X_REQUEST_SOCIALITE_QUERY = 	"PRPL_X_REQUEST_SOCIALITE_QUERY";
	/**
	 * Named ASYNC, but its value reads SOCIALITE_REMOTE_QUERY, and the reply constant below
	 * extends that value with _REPLY.
	 */
	public static final String PRPL_X_REQUEST_SOCIALITE_ASYNC_QUERY ="PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY";
	public static final String PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY_REPLY = "PRPL_X_REQUEST_SOCIALITE_REMOTE_QUERY_REPLY";
	public static final String PRPL_X_KILL_STANDING_QUERY = 		"PRPL_X_KILL_STANDING_QUERY";
	public static final String PRPL_X_RECONNECT_STANDING_QUERY = 	"PRPL_X_RECONNECT_STANDING_QUERY";
	public static final String PRPL_X_REQUEST_STORE = 				"PRPL_X_REQUEST_STORE";
	/**
	 * Named REMOTE_QUERY, but its value reads DATALOG_STANDING_QUERY.
	 */
	public static final String PRPL_X_REQUEST_DATALOG_REMOTE_QUERY ="PRPL_X_REQUEST_DATALOG_STANDING_QUERY";
	public static final String PRPL_X_REQUEST_REMOTE_QUERY_RESPONSE="PRPL_X_REQUEST_REMOTE_QUERY_RESPONSE";
	public static final String PRPL_X_REQUEST_INDEX_IMPORT = 		"PRPL_X_REQUEST_INDEX_IMPORT";
	public static final String PRPL_X_REQUEST_INDEX_EXPORT = 		"PRPL_X_REQUEST_INDEX_EXPORT";
	public static final String PRPL_X_REQUEST_GROUP_IMPORT = 		"PRPL_X_REQUEST_GROUP_IMPORT";
	public static final String PRPL_X_REQUEST_GROUP_EXPORT =        "PRPL_X_REQUEST_GROUP_EXPORT";
	public static final String PRPL_X_REQUEST_INDEX_LAST_IMPORT_TIME = "PRPL_X_REQUEST_INDEX_LAST_IMPORT_TIME";
	public static final String PRPL_X_REQUEST_INDEX_LAST_EXPORT_TIME = "PRPL_X_REQUEST_INDEX_LAST_EXPORT_TIME";

	/**
	 * Field names identifying who sends a request: the requesting user's URI and the device's URI.
	 */
	public static final String PRPL_X_REQUESTER_USER_URI = 			"PRPL_X_REQUESTER_USER_URI";
	public static final String PRPL_X_REQUESTER_DEVICE_URI =        "PRPL_X_REQUESTER_DEVICE_URI";

	/**
	 * Response-side names, kept separate from the request names above.
	 */
	public static final String PRPL_X_RESPONSE =					"PRPL_X_RESPONSE_PROTOCOL";
    public static final String PRPL_X_RESPONSE_HEADER_KEY = 		"PRPL_X_RESPONSE_HEADER";
    /**
     * Holds two positional placeholders, {0} for the status code and {1} for the message, for
     * example STATUS_CODE:1:MESSAGE:ok on success.
     */
    public static final String PRPL_X_RESPONSE_HEADER_VALUE =		"STATUS_CODE:{0}:MESSAGE:{1}";
    /**
     * Status codes are strings, "1" for success and "0" for error, so they must be compared as
     * strings rather than as numbers.
     */
    public static final String PRPL_X_RESPONSE_SUCCESS_CODE =		"1";
	public static final String PRPL_X_RESPONSE_ERROR_CODE =			"0";
	public static final String PRPL_X_RESPONSE_BLOB_WATCH =			"PRPL_X_RESPONSE_BLOB_WATCH";
	public static final String PRPL_X_RESPONSE_VALUES = 			"PRPL_X_RESPONSE_VALUES";


    //////////////////////////////////////////////////////////////////////////////////////////////
    // SECURITY CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////
	//prefix for session id string
	public static final String PRPL_SESSION_PREFIX = "PRPL-ST-";
	//prefix for request authorization ticket string
	public static final String PRPL_AUTHORIZATION_PREFIX = "PRPL-AT-";
}
