/*
 * Creates Apache XML-RPC clients for a server URL with basic-auth credentials and the PRPL HTTP
 * transport, and runs calls through them. Callers either get a typed proxy for an interface or a
 * raw client, then invoke methods named "api.method" through executeXmlRpcRequest.
 */
package edu.stanford.prpl.common.util;

import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.client.xmlrpc.PrplXmlRpcHttpTransportFactory;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;

public class XmlRpcUtils {
	
	/**
	 * The ClientFactory proxy turns each interface method call into an XML-RPC request through the
	 * configured client; the unchecked cast relies on the caller's C matching interfacez.
	 */
	@SuppressWarnings("unchecked")
	public static <C> C getXmlRpcClientForInterface(URL url, String userName, @SuppressWarnings("rawtypes") Class interfacez) {
		XmlRpcClient xmlRpcClient = getXmlRpcClient(url, userName);
		ClientFactory factory = new ClientFactory(xmlRpcClient);
		return (C) factory.newInstance(interfacez);
	}

	/**
	 * Uses an empty password for basic auth.
	 */
	public static XmlRpcClient getXmlRpcClient(URL url, String userName) {
		return getXmlRpcClient(url, userName, "");
	}
	
	public static XmlRpcClientConfig getXmlRpcConfig(URL url, String userName, String userPassword) {
		XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
		xmlRpcClientConfig.setServerURL(url);
		xmlRpcClientConfig.setBasicUserName(userName);
		xmlRpcClientConfig.setBasicPassword(userPassword);
		// Extensions let Apache XML-RPC exchange non-standard types, and an optional content
		// length allows requests without a Content-Length header; the server side must accept
		// both.
		xmlRpcClientConfig.setEnabledForExtensions(true);
		xmlRpcClientConfig.setContentLengthOptional(true);
		xmlRpcClientConfig.setReplyTimeout(PRPLConstants.PRPL_X_REQUEST_DEFAULT_READ_TIMEOUT);
		return xmlRpcClientConfig;
	}

	public static XmlRpcClient getXmlRpcClient(URL url, String userName, String userPassword) {
		XmlRpcClientConfig xmlRpcClientConfig = getXmlRpcConfig(url, userName, userPassword);
		XmlRpcClient xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(xmlRpcClientConfig);
		// The transport factory is given this same client, so every request from it goes through
		// the PRPL transport.
		xmlRpcClient.setTransportFactory(new PrplXmlRpcHttpTransportFactory(xmlRpcClient));
		return xmlRpcClient;
	}

	public static Object executeXmlRpcRequest(XmlRpcClient xmlRpcClient, String apiName, String methodName, Object[] params) throws Exception {
		// A blank apiName (empty after trimming) falls back to the default name. For example,
		// apiName "store" with method "get" calls "store.get".
		if (StringUtils.trimEvenNull(apiName).length() == 0)
			apiName = PRPLConstants.DEFAULT_API_NAME;
		
		return executeXmlRpcRequest(xmlRpcClient, apiName + "." + methodName, params);
	}

	public static Object executeXmlRpcRequest(XmlRpcClient xmlRpcClient, String methodName, Object[] params) throws Exception {
		return xmlRpcClient.execute(methodName, params);
	}

}
