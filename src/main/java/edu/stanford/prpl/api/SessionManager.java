package edu.stanford.prpl.api;

import edu.stanford.prpl.impl.security.SessionTicket;

/**
 * Obtains, renews and ends sessions at a PCB.
 */
public interface SessionManager {

	/**
	 * @return a token the user authorizes on the PCB's login page
	 */
	String getAuthorizationToken();

	/**
	 * @return the session ticket for an authorized token
	 */
	SessionTicket getSessionTicket(String authorizationToken);

	SessionTicket getSessionTicket(String key, String password);

	SessionTicket renewSession(String sessionTicketId);

	boolean destroySession(String sessionTicketId);
}
