package edu.stanford.prpl.impl.client;

/**
 * Test helper: runs a handler's renew task now instead of after ten minutes.
 */
public class RenewAccess {
	public static void runRenewTask(ClientRequestHandler handler) {
		handler.sessionRenewTask.run();
	}
}
