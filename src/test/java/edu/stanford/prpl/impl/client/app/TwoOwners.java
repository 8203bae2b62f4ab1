package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.stubs.StandIns;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test helper: alice and bob signed in to their PCB stand-ins for the tests of a class.
 */
public abstract class TwoOwners {

	protected static final String P = "http://prpl.stanford.edu/#";

	protected static PRPLAppClientImpl alice;
	protected static PRPLAppClientImpl bob;

	@BeforeClass
	public static void signIn() throws Exception {
		StandIns.startAll();
		alice = (PRPLAppClientImpl) PRPLAppClientImpl.newInstance();
		bob = new PRPLAppClientImpl("bob", "bob-secret");
	}

	@AfterClass
	public static void signOut() {
		alice.close();
		bob.close();
	}
}
