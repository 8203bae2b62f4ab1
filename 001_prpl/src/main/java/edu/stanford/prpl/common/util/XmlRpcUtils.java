package edu.stanford.prpl.common.util;

import edu.stanford.prpl.impl.client.xmlrpc.PrplXmlRpcHttpTransportFactory;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;

public class XmlRpcUtils {
	
	@SuppressWarnings("unchecked")
	public static <C> C getXmlRpcClientForInterface(URL url, String userName, @SuppressWarnings("rawtypes") Class interfacez) {
		XmlRpcClient xmlRpcClient = getXmlRpcClient(url, userName);
		ClientFactory factory = new ClientFactory(xmlRpcClient);
		C client = (C) factory.newInstance(interfacez);
		return client;
	}

	public static XmlRpcClient getXmlRpcClient(URL url, String userName) {
		return getXmlRpcClient(url, userName, "");
	}
	
	public static XmlRpcClientConfig getXmlRpcConfig(URL url, String userName, String userPassword) {
		XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
		xmlRpcClientConfig.setServerURL(url);
		xmlRpcClientConfig.setBasicUserName(userName);
		xmlRpcClientConfig.setBasicPassword(userPassword);
		xmlRpcClientConfig.setEnabledForExtensions(true);
		xmlRpcClientConfig.setContentLengthOptional(true);
		xmlRpcClientConfig.setReplyTimeout(30000);
		return xmlRpcClientConfig;
	}

	public static XmlRpcClient getXmlRpcClient(URL url, String userName, String userPassword) {
		XmlRpcClientConfig xmlRpcClientConfig = getXmlRpcConfig(url, userName, userPassword);
		XmlRpcClient xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(xmlRpcClientConfig);
		xmlRpcClient.setTransportFactory(new PrplXmlRpcHttpTransportFactory(xmlRpcClient));
		return xmlRpcClient;
	}

	public static Object executeXmlRpcRequest(XmlRpcClient xmlRpcClient, String apiName, String methodName, Object[] params) throws Exception {
		if (StringUtils.trimEvenNull(apiName).length() == 0)
			apiName = "prpl";
		
		return executeXmlRpcRequest(xmlRpcClient, apiName + "." + methodName, params);
	}

	public static Object executeXmlRpcRequest(XmlRpcClient xmlRpcClient, String methodName, Object[] params) throws Exception {
		Object resp = xmlRpcClient.execute(methodName, params);
		return resp;		
	}

}
