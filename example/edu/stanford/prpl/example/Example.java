package edu.stanford.prpl.example;

import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.api.Resource;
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

			// a resource with a name, a type, tags and metadata
			Resource note = client.createResource();
			note.setName("Shopping list");
			note.addType("http://prpl.stanford.edu/#Note");
			note.addTags("home", "todo");
			note.addMetadata("http://prpl.stanford.edu/#items", "milk", "bread");
			System.out.println("Created " + note.getName() + " " + note.getURI() + " tags " + String.join(",", note.getTags()));

			// a group with bob in it, and the resource shared with it
			Identity bob = client.getIdentityByURI("prpl://identity/#bob", true);
			Group family = client.createGroup("family");
			family.addMember(bob);
			note.shareWith(family);
			System.out.println("Bob can see it: " + note.canAccess(bob) + ", shared with groups: " + note.getSharingGroups().length);

			client.removeResource(note);
			client.removeGroup(family);
		} finally {
			client.close();
		}
		System.out.println("Signed out.");
	}
}
