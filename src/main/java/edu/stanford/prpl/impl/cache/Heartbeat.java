/*
 * Pings a host over HTTP to tell whether it answers. The constructor builds a first connection
 * only for a non-null URL, and the presence of that connection is what isSetup reports and what
 * gates sendHeartBeat. Each heartbeat opens a fresh connection tagged with the ping request header
 * and reads one response line. It returns true on success and false on any I/O failure.
 */
package edu.stanford.prpl.impl.cache;

import edu.stanford.prpl.common.util.URLUtils;
import edu.stanford.prpl.impl.PRPLConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Heartbeat {
	private Log log = LogFactory.getLog(Heartbeat.class);

	private HttpURLConnection conn = null;

	private URL hostURL;
	
	public Heartbeat(URL hostURL){
		this.hostURL = hostURL;
		if(hostURL!=null) createConnection(hostURL);
	}
	
	public void createConnection(URL hostURL){
		//connect to the right server
		try {
			conn = URLUtils.getHttpURLConnection(hostURL);
			// Connect and read are each capped at 4000 ms, so a host that does not accept or does
			// not answer makes a heartbeat fail within about four seconds per phase instead of
			// blocking.
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			conn.addRequestProperty(PRPLConstants.PRPL_X_REQUEST,
					PRPLConstants.PRPL_X_REQUEST_PING);
		} catch (IOException e) {
			// When the lookup throws, conn keeps its previous value, which is null on the first
			// call, so isSetup stays false.
			e.printStackTrace();
		}
	}
	
	public boolean sendHeartBeat(){
		if(conn!=null){
			try{
				// A connection serves one request, so each heartbeat gets a new one.
				createConnection(hostURL);
				conn.connect();
				InputStream inputstream = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
				// The response content is not inspected; getting a response at all is what counts
				// as a live host.
				reader.readLine();
				//reading back the result
				conn.disconnect();
				
				return true;
			} catch (IOException e) {
				return false;
			}			
		} 
		
		return false;
	}
	
	public boolean isSetup(){
		return (conn!=null);
	}
}
