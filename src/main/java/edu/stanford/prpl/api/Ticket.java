package edu.stanford.prpl.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A signed ticket. Its string form is its bytes URL-encoded, which the tickets' string
 * constructors decode again.
 */
public abstract class Ticket {

	public abstract byte[] getTicket();

	public abstract void setTicket(byte[] ticketBytes);

	public abstract void sign(PrivateKey key);

	public abstract boolean verify(PublicKey key);

	/**
	 * @return true when the signature checks with the key and the ticket has not expired
	 */
	public abstract boolean isValid(PublicKey key);

	@Override
	public String toString() {
		byte[] bytes = getTicket();
		if (bytes == null)
			return "";
		try {
			return URLEncoder.encode(new String(bytes), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
