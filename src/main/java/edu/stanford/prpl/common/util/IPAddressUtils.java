/*
 * Finds an InetAddress for this host. getHostInterfaceIP tries three sources in order: the address
 * in property prpl.device.net.interface.ip, then an IPv4 address of the interface named in
 * prpl.device.net.interface.name, then the local host address. It returns null if all three fail.
 * getInterfaceIP does only the interface search for a given name. main loads the properties if
 * needed and then runs the host lookup.
 */
package edu.stanford.prpl.common.util;

import edu.stanford.prpl.impl.PRPLProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPAddressUtils {
	
	
	private static Log log = LogFactory.getLog(IPAddressUtils.class);

	/***
	 * Get the IP address of the host. By default, it will use the IP address specified in the property
	 * prpl.device.net.interface.ip  
	 * 
	 * If this is empty, It will search for IP address that matches with the net interface name specified in 
	 * the property prpl.device.net.interface.name, falling back to the local host address.
	 */
	public static InetAddress getHostInterfaceIP(){
		String netIP = PRPLProperties.getProperty("prpl.device.net.interface.ip") ;
		netIP=StringUtils.trimEvenNull(netIP);
		
		if (netIP.length()!=0){
			try {
				// getByName also resolves host names. If resolution fails, the error is logged and
				// the interface search runs instead.
				InetAddress ip= InetAddress.getByName(netIP);
				log.debug("Net interface IP specified. "+
						"\tIP address: "+ip.toString());
				return ip;
			} catch (UnknownHostException e) {
				log.error(e);
				// ignored for now
			}
		}
		
		InetAddress match=null;
		
		String netName = PRPLProperties.getProperty("prpl.device.net.interface.name") ;
		StringBuilder sb= new StringBuilder();
		
		if (netName!=null){
			// search for interface matching the name.

			try {
				Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
				while (e.hasMoreElements())
				{
					NetworkInterface netface = e.nextElement();
					String netfaceName=netface.getName();
					
					Enumeration<InetAddress> e2 = netface.getInetAddresses();
					while (e2.hasMoreElements())
					{
						InetAddress ip = e2.nextElement();
						// match is overwritten for each IPv4 address, so an interface with several
						// of them yields the last one listed.
						if (netName.equals(netfaceName)) {
							if(ip instanceof Inet4Address){
								match=ip;
								log.debug("Net interface matched. "+
										netface.getName()+
										"\tIP address: "+ip.toString());
							}
						}
						// Every interface and address is recorded, matched or not, for the trace
						// log and for the fallback warning.
						sb.append("Net interface: " + netface.getName());
						sb.append("\t\tIP address: " + ip.toString());
						sb.append("\t\tIP address type: " + ip.getClass().getName());
						sb.append("\n");
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		log.trace(sb.toString());
		
		// This branch is reached when no interface name is set, no interface has that name, the
		// named interface has no IPv4 address, or the listing failed.
		if (match==null){
			try {
				match= InetAddress.getLocalHost();
				log.warn("No net interface name matched "+netName+". Possible interfaces are: \n"+
						sb+"Using local host address: "+match.getHostAddress());
				
			} catch (UnknownHostException e) {
				// If the local host lookup also fails, the method returns null.
				log.error(e);
			}
		}
		
		return match;
	}
	
	/**
	 * Runs the same interface search as above without the listing or fallback. It returns null
	 * when netName is null, nothing matches, or the listing fails before a match.
	 */
	public static InetAddress getInterfaceIP(String netName){
		InetAddress match=null;
		
		if (netName!=null){
			// search for interface matching the name.

			try {
				Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
				while (e.hasMoreElements())
				{
					NetworkInterface netface = e.nextElement();
					String netfaceName=netface.getName();
					
					Enumeration<InetAddress> e2 = netface.getInetAddresses();
					while (e2.hasMoreElements())
					{
						InetAddress ip = e2.nextElement();
						if (netName.equals(netfaceName)) {
							if(ip instanceof Inet4Address){
								match=ip;
								log.debug("Net interface matched. "+
										netface.getName()+
										"\tIP address: "+ip.toString());
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		return match;
	}
	
	public static void main (String[] args) throws Exception {
		// Properties are loaded only when they are not already initialized, because the lookup
		// reads them.
		if (!PRPLProperties.isInitialized())
			PRPLProperties.loadProperties();
		getHostInterfaceIP();
	}
	
}
