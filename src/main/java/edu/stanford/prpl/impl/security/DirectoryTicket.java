/*
 * Implements Ticket with no behavior: it returns null bytes, ignores input and keys, and reports
 * every ticket as invalid and unverified.
 */
package edu.stanford.prpl.impl.security;

import edu.stanford.prpl.api.Ticket;

import java.security.PrivateKey;
import java.security.PublicKey;

public class DirectoryTicket extends Ticket {
	
	

	@Override
	public byte[] getTicket() {
		return null;
	}

	@Override
	public boolean isValid(PublicKey key) {
		return false;
	}

	@Override
	public void setTicket(byte[] ticketBytes) {
	}

	@Override
	public void sign(PrivateKey key) {
	}

	@Override
	public boolean verify(PublicKey key) {
		return false;
	}

}
