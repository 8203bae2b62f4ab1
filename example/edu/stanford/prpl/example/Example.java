package edu.stanford.prpl.example;

import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.impl.client.app.PRPLAppClientImpl;

/**
 * The library's short example: sign in with the key and password of prpl.properties, use the
 * PCB, sign out. Start the stand-ins first (see README).
 */
public class Example {

	public static void main(String[] args) {
		PRPLAppClient client = PRPLAppClientImpl.newInstance();
		try {
			Identity owner = client.getOwnerIdentity();
			System.out.println("Signed in as " + owner.getKey() + " (" + owner.getURI() + ")");
			System.out.println("PCB: " + client.getServerURL() + " - " + client.getBuildInfo());
		} finally {
			client.close();
		}
		System.out.println("Signed out.");
	}
}
