/*
 * Builds and opens the HTTP links a client uses to reach a server, and reads back what the server
 * answers. Most URL builders share one pattern: read the "prpl.device.server.api.url" format, pick
 * a port through getServerPort from the SSL choice and server type, and fill MessageFormat slots
 * {0} host, {1} port and {2} path. They return null if the result is not a valid URL. The
 * connection helpers set up a POST with requester identity headers, sendRequest then tags it with
 * a request name, and getHeader reads the reply's status header. getParameter parses query strings
 * on its own and shares no state with the rest.
 */
package edu.stanford.prpl.common.util;

import edu.stanford.prpl.api.Header;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.security.PRPLAuthCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLUtils {
	
	/**
	 * Used only to trace the raw response header in getHeader.
	 */
	private static Log log =LogFactory.getLog(URLUtils.class);
	
	/**
	 * Same setup as the three-argument overload, but the user key and device name come from the
	 * "prpl.user.key" and "prpl.device.name" properties.
	 */
	public static HttpURLConnection getHttpURLConnection(URL serverURL) 
			throws IOException {
		String userKey = PRPLProperties.getProperty("prpl.user.key");
		String deviceName = PRPLProperties.getProperty("prpl.device.name");

		HttpURLConnection conn = (HttpURLConnection)serverURL.openConnection();
		conn.setRequestMethod("POST");                       
		conn.setReadTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT);
		conn.setConnectTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_TIMEOUT);
		// Both requester headers are derived from the same user key; the device URI also needs the
		// device name.
		conn.addRequestProperty(PRPLConstants.PRPL_X_REQUESTER_USER_URI, URIUtils.getIdentityURI(userKey));
		conn.addRequestProperty(PRPLConstants.PRPL_X_REQUESTER_DEVICE_URI, URIUtils.getDeviceURI(userKey, deviceName));
		// Output and chunked streaming are set before any connect, because HttpURLConnection
		// refuses both once connected; chunking lets a body be sent without knowing its length up
		// front.
		conn.setDoOutput(true);        
		conn.setChunkedStreamingMode(8092);

		return conn;
	}

	/**
	 * Opens a POST connection to serverURL carrying user and device URI headers for the given
	 * identity; nothing is sent here, so the caller writes the body or connects afterwards.
	 */
	public static HttpURLConnection getHttpURLConnection(URL serverURL, String userKey, String deviceName) 
			throws IOException {

		HttpURLConnection conn = (HttpURLConnection)serverURL.openConnection();
		conn.setRequestMethod("POST");                       
		conn.setReadTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT);
		conn.setConnectTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_TIMEOUT);
		conn.addRequestProperty(PRPLConstants.PRPL_X_REQUESTER_USER_URI, URIUtils.getIdentityURI(userKey));
		conn.addRequestProperty(PRPLConstants.PRPL_X_REQUESTER_DEVICE_URI, URIUtils.getDeviceURI(userKey, deviceName));
		conn.setDoOutput(true);        
		conn.setChunkedStreamingMode(8092);

		return conn;
	}

	/**
	 * Sends a ping request using waitTimeMills for both the connect and read timeouts, and returns
	 * the first line of the reply, or null if the reply body is empty.
	 */
	public static String ping(URL serverURL, int waitTimeMills) 
			throws IOException {
		URLConnection conn = serverURL.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(waitTimeMills);
		conn.setReadTimeout(waitTimeMills);
		conn.addRequestProperty(
				PRPLConstants.PRPL_X_REQUEST, 
				PRPLConstants.PRPL_X_REQUEST_PING);
		conn.connect();
		
		// The stream is fetched but nothing is written; for an http URL, asking for the output
		// stream makes the request a POST.
		conn.getOutputStream();
		InputStream inputstream = conn.getInputStream();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
	    // The reader decodes with the platform default charset, and only the first line is read.
	    return reader.readLine();
		
	}
	
	/**
	 * Labels an already opened connection with the request name and optional parameters, then
	 * connects. It hands back the response stream only when returnInputStream is true; otherwise
	 * it returns null and leaves further reading or writing to the caller.
	 */
	public static InputStream sendRequest(
			URLConnection conn, 
			String requestName, 
			String requestParams,
			boolean returnInputStream) 
					throws IOException {

		// Request properties must be added before connect(), because URLConnection throws
		// IllegalStateException when they are changed afterwards.
		conn.addRequestProperty(
				PRPLConstants.PRPL_X_REQUEST, 
				requestName);
		
		// Empty params add no header at all, so the server sees the parameter header only when
		// there is something to send.
		if (!StringUtils.isEmpty(requestParams)) {
			conn.addRequestProperty(
					PRPLConstants.PRPL_X_REQUEST_PARAMS, 
					requestParams);
		}
		
		conn.connect();
		InputStream inputstream = null;
		
		if (returnInputStream) {
			inputstream = conn.getInputStream();
		} 

		return inputstream;

	}

	public static Header getHeader(URLConnection conn) {
		// The header value is a ':'-separated list; the 2nd and 4th fields are used
		String line = StringUtils.trimEvenNull(conn.getHeaderField(PRPLConstants.PRPL_X_RESPONSE_HEADER_KEY));
		log.trace("Header=> "+line);
		
		// Example: "x:404:y:Not found" splits into four parts and gives Header("404", "Not
		// found"), while "x:404" gives Header("404", ""). A value with no ':' splits into one part
		// and falls back to the success code.
		String [] header = line.split(":");
		if (header.length >= 4)
			return new Header(header[1], header[3]);
		else if (header.length >= 2)
			return new Header(header[1], "");
		else
			return new Header(PRPLConstants.PRPL_X_RESPONSE_SUCCESS_CODE, "");
	}
	
	/**
	 * Builds the plain-HTTP API URL for this host's interface address even when the configured
	 * format is https: the scheme is rewritten and the non-SSL port is used.
	 */
	public static URL getServerApiURL() {

		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String apiName = PRPLProperties.getProperty("prpl.device.server.api.name", PRPLConstants.DEFAULT_API_NAME);
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));

		int remotePort = 0;
		String url = "";

		if (apiURLFormat.startsWith("https")) {
			apiURLFormat = apiURLFormat.replaceFirst("https", "http");
		}

		remotePort = getServerPort(false, serverType);

		// The port goes in as a String because MessageFormat would format an Integer with locale
		// grouping, turning 8443 into "8,443" and breaking the URL.
		url = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(remotePort), apiName);

		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null unless the configured format is https; in that case it fills the format with
	 * the SSL port for the server type.
	 */
	public static URL getServerApiSslURL() {

		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String apiName = PRPLProperties.getProperty("prpl.device.server.api.name", PRPLConstants.DEFAULT_API_NAME);
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		
		int remotePort = 0;
		String url = "";

		if (!apiURLFormat.startsWith("https")) {
			return null;
		}

		remotePort = getServerPort(true, serverType);

		url = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(remotePort), apiName);

		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an http URL to the OpenID user page from the raw "prpl.device.server.api.port" value.
	 * It bypasses the format and getServerPort, so no SSL choice or default port applies.
	 */
	public static URL getOpenIdURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiPort = PRPLProperties.getProperty("prpl.device.server.api.port");
		String openIdUrl = "http://" +
				ipAddr.getHostAddress()+":"+apiPort + "/" + 
				PRPLConstants.DEFAULT_WEB_PATH + "/" + "openid/user.jsp";

		try {
			return new URL(openIdUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The scheme follows the configured format: an https format gets the SSL port, otherwise the
	 * plain one. The path is the web UI RP context path without its first character.
	 */
	public static URL getOpenIdLoginURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String loginPath = PRPLAuthCommon.PCB_WEB_UI_RP_CONTEXT_PATH.substring(1);
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlLogin = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), loginPath);
		try {
			return new URL(urlLogin);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Unlike the other builders, host and port come from the "prpl.directory.url" property rather
	 * than this machine; a malformed directory URL yields null after the trace is printed.
	 */
	public static URL getDirSvcRPTargetURL() {
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String dirsvcRpPath= PRPLAuthCommon.DIR_SVC_RP_CONTEXT_PATH.substring(1)+ PRPLAuthCommon.DIR_SVC_RP_SERVLET_LISTENER;
		URL dirSvcUrl = null;
		int port = 0;
		String host = null;
		try {
			dirSvcUrl = new URL(PRPLProperties.getProperty("prpl.directory.url"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (null != dirSvcUrl) {
			host = dirSvcUrl.getHost();
			// URL.getPort() returns -1 when the directory URL has no explicit port, and that value
			// goes into the format as is.
			port = dirSvcUrl.getPort();
			String urlDirSvcRp = MessageFormat.format(apiURLFormat, 
					host, Integer.toString(port), dirsvcRpPath);
			try {
				return new URL(urlDirSvcRp);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		
	}

	/**
	 * The registration path comes from "prpl.device.server.reg.path" when it is non-empty after
	 * trimming, otherwise from the REG_SUFFIX constant.
	 */
	public static URL getRegURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String regPath = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.reg.path"));
		if (StringUtils.isEmpty(regPath)) {
			regPath = PRPLAuthCommon.REG_SUFFIX;
		}
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlReg = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), regPath);
		try {
			return new URL(urlReg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Same scheme-dependent port choice as getRegURL. The path is the directory service
	 * registration context path without its first character, followed by the servlet listener
	 * name.
	 */
	public static URL getDirSvcRegServletURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String regPath= PRPLAuthCommon.DIR_SVC_REG_CONTEXT_PATH.substring(1) + PRPLAuthCommon.DIR_SVC_REG_SERVLET_LISTENER;
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlReg = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), regPath);
		try {
			return new URL(urlReg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	/**
	 * Built like getDirSvcRegServletURL, but for the PCB registration context and listener.
	 */
	public static URL getPCBRegServletURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String regPath= PRPLAuthCommon.PCB_REG_CONTEXT_PATH.substring(1) + PRPLAuthCommon.PCB_REG_SERVLET_LISTENER;
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlReg = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), regPath);
		try {
			return new URL(urlReg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * The path constant goes in unchanged here, whereas the context paths elsewhere drop their
	 * first character.
	 */
	public static URL getPcbRPURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String pcbRpPath= PRPLAuthCommon.PCB_RP_FILE_PATH;
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlPCBRp = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), pcbRpPath);
		try {
			return new URL(urlPCBRp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * The path is the PCB RP context path without its first character, followed by the RP servlet
	 * listener.
	 */
	public static URL getPcbRPTargetURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String pcbRpPath= PRPLAuthCommon.PCB_RP_CONTEXT_PATH.substring(1) + PRPLAuthCommon.PCB_RP_SERVLET_LISTENER;
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlPCBRp = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), pcbRpPath);
		try {
			return new URL(urlPCBRp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * The base of the PCB web UI: the base context path without its first character, with nothing
	 * appended.
	 */
	public static URL getPcbWebUiBaseURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String pcbRpPath= PRPLAuthCommon.PCB_WEB_UI_BASE_CONTEXT_PATH.substring(1);
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlPCBRp = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), pcbRpPath);
		try {
			return new URL(urlPCBRp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public static URL getPcbWebUiRPURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String pcbRpPath= PRPLAuthCommon.PCB_WEB_UI_BASE_CONTEXT_PATH.substring(1);
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlPCBRp = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), pcbRpPath);
		try {
			return new URL(urlPCBRp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Appends the OP context path to the web UI base path, so OP requests go under the web UI
	 * context.
	 */
	public static URL getPcbOPURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiURLFormat = PRPLProperties.getProperty("prpl.device.server.api.url");
		String serverType = StringUtils.trimEvenNull(PRPLProperties.getProperty("prpl.device.server.type"));
		String pcbRpPath= PRPLAuthCommon.PCB_WEB_UI_BASE_CONTEXT_PATH.substring(1)+PRPLAuthCommon.PCB_OP_CONTEXT_PATH;
		int port = 0;
		if (apiURLFormat.startsWith("https")) {
			port = getServerPort(true, serverType);
		} else {
			port = getServerPort(false, serverType);
		}
		String urlPCBRp = MessageFormat.format(apiURLFormat, 
				ipAddr.getHostAddress(), Integer.toString(port), pcbRpPath);
		try {
			return new URL(urlPCBRp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * A fixed http URL to "/pcb/mv/verify" on the raw API port property, built like getOpenIdURL
	 * without the format.
	 */
	public static URL getVerifyURL() {
		InetAddress ipAddr = IPAddressUtils.getHostInterfaceIP();
		String apiPort = PRPLProperties.getProperty("prpl.device.server.api.port");
		String openIdUrl = "http://" +
				ipAddr.getHostAddress()+":"+apiPort + 
				"/pcb/mv/" + "verify";
		try {
			return new URL(openIdUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the URL in URI ASCII form, with non-ASCII characters percent-encoded. If the URL is
	 * not a valid URI, the trace is printed and an empty string comes back.
	 */
	public static String getURLString(URL url) {
		String urlString = new String();
		try {
			urlString = url.toURI().toASCIIString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return urlString;
	}
	
	/**
	 * For ssl the port is read from "prpl.device.server.api.ssl.port", otherwise from
	 * "prpl.device.server.api.port". Only the server types "PCB" and "BLOB" (any case) consult
	 * that property, each falling back to its own default when it is empty. Any other type gets
	 * the PCB default and ignores the property. A non-numeric property makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private static int getServerPort(boolean ssl, String serverType) {
		String apiPort = "";
		int remotePort = 0;
		if (ssl) {
		 apiPort = PRPLProperties.getProperty("prpl.device.server.api.ssl.port");
			remotePort = PRPLConstants.DEFAULT_PCB_SSL_PORT;
			if(serverType.equalsIgnoreCase("PCB")) {
				remotePort = !StringUtils.isEmpty(apiPort)?Integer.parseInt(apiPort):PRPLConstants.DEFAULT_PCB_SSL_PORT;
			} else if (serverType.equalsIgnoreCase("BLOB")) {
				remotePort = !StringUtils.isEmpty(apiPort)?Integer.parseInt(apiPort):PRPLConstants.DEFAULT_BLOB_SERVER_SSL_PORT;
			}
		} else {
			apiPort = PRPLProperties.getProperty("prpl.device.server.api.port");
			remotePort = PRPLConstants.DEFAULT_PCB_PORT;
			if(serverType.equalsIgnoreCase("PCB")) {
				remotePort = !StringUtils.isEmpty(apiPort)?Integer.parseInt(apiPort):PRPLConstants.DEFAULT_PCB_PORT;
			} else if (serverType.equalsIgnoreCase("BLOB")) {
				remotePort = !StringUtils.isEmpty(apiPort)?Integer.parseInt(apiPort):PRPLConstants.DEFAULT_BLOB_SERVER_PORT;
			}
		}
		return remotePort;
	}
	
	/**
	 * Returns the value of the first query parameter whose name matches param case-insensitively,
	 * without URL-decoding. It returns null when either argument is empty, there is no '?',
	 * nothing matches, or the match has no value. Example: param "ID" on "/p?a=1&id=7" splits into
	 * "a=1" and "id=7" and returns "7".
	 */
	public static String getParameter(String param, String url) {
		if (StringUtils.isEmpty(param) || StringUtils.isEmpty(url)) {
			return null;
		}
		int i = url.indexOf("?");
		if (i > -1) {
			String searchURL = url.substring(url.indexOf("?") + 1);
			StringTokenizer st1 = new StringTokenizer(searchURL, "&");
			while(st1.hasMoreTokens()) {
				String paramValPair = st1.nextToken();
				// StringTokenizer skips empty tokens, so "id=" yields only the name and a null
				// value.
				StringTokenizer st2 = new StringTokenizer(paramValPair, "=");
				String paramName = st2.nextToken();
				String paramVal = st2.hasMoreTokens() ? st2.nextToken() : null;
				if (paramName.equalsIgnoreCase(param)) {
					return paramVal;
				}
			}

		}
		return null;
	}
	
}
