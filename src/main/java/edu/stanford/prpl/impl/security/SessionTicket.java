/*
 * Represents a signed session ticket carrying a session id, owner id, user id and expiry in
 * milliseconds. These four fields are written as newline-terminated lines in that order and signed
 * or verified with SHA1withRSA. The transmitted form appends the hex signature as a fifth line,
 * which parseBytes reads back in the same order. The renewable flag is neither written nor signed,
 * so a ticket rebuilt from its string form always reports renewable as true.
 */
package edu.stanford.prpl.impl.security;

import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.common.util.CryptoUtils;
import edu.stanford.prpl.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionTicket extends Ticket{
	static Log log = LogFactory.getLog( SessionTicket.class );
	
	String sessionId = new String();
	String userId = new String();
	String ownerId = new String();

	Long expTimeMills;
	boolean isRenewable;
	byte[] signature = new byte[0];
	
	public SessionTicket(){
		super();
		// With expiry 0, a ticket whose expiry was never set or parsed counts as expired in
		// isValid.
		expTimeMills = 0L;
		isRenewable = true;
	}
	
	public SessionTicket(String tixString, boolean decode){
		this();
		try {
			// With decode set, the input is treated as URL-encoded and decoded as UTF-8 before
			// parsing.
			tixString = decode ? URLDecoder.decode(tixString,"UTF-8") : tixString;
			setTicket(tixString.getBytes());
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
	
	}
	
	@Override
	public byte[] getTicket() {
		return getBytes();
	}

	@Override
	public boolean isValid(PublicKey key) {
		// Valid means the signature checks and the expiry is not before the current time; an
		// expiry equal to the current millisecond still passes.
		boolean verified = verify(key);
		long curTimeMills = System.currentTimeMillis();
		boolean unexpired = (expTimeMills != null ? (expTimeMills
				.longValue() >= curTimeMills) : true);
		
		log.debug("verified=" + verified + " unexpired=" + unexpired
				+ " expTime = " + expTimeMills + " curTime" + curTimeMills);
		return verified && unexpired;
	}

	@Override
	public void setTicket(byte[] ticketBytes) {
		parseBytes(ticketBytes);
	}

	@Override
	public void sign(PrivateKey key) {
		
		try{
			Signature sign = Signature.getInstance("SHA1withRSA");
			// The signature covers only the four raw lines, so changing any of those fields after
			// signing makes verify fail until the ticket is signed again.
			signature = CryptoUtils.sign(getRawBytes(),sign,key);
			
			log.debug("Sig is " + Arrays.toString(signature));
			log.debug("Signature size = " + signature.length);
		
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean verify(PublicKey key) {
		try{
			log.debug("Sig is " + Arrays.toString(signature));
			log.debug("Signature size = " + signature.length);
			Signature sign = Signature.getInstance("SHA1withRSA");
			return CryptoUtils.verify(getRawBytes(), signature, sign, key);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}  
		// Any exception, such as an unknown algorithm or an unusable key, is logged and reported
		// as a failed verification.
		return false;
	}
	
	private byte[] getRawBytes(){
		try{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Owner comes before user here, so parseBytes must read them in that order. For
			// example, session s1, owner o, user u and expiry 5000 give "s1\no\nu\n5000\n".
			bo.write(sessionId.getBytes());
			bo.write("\n".getBytes());
			bo.write(ownerId.getBytes());
			bo.write("\n".getBytes());
			bo.write(userId.getBytes());
			bo.write("\n".getBytes());
			bo.write(expTimeMills.toString().getBytes());
			bo.write("\n".getBytes());
			return bo.toByteArray();
		} catch (IOException e){
			log.error(e.getMessage(), e);
		}
		return new byte[0];
	}
	
	private byte[] getBytes(){
		try{
			byte[] rawBytes = getRawBytes();
			log.trace("Raw size = " + rawBytes.length);
			byte[] signatureBytes = StringUtils.toHexString(signature).getBytes();
			log.trace("Signature size = " + signatureBytes.length);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(rawBytes);
			// The raw lines end in a newline, so the hex signature forms the fifth line with no
			// separator needed.
			bo.write(signatureBytes);
			return bo.toByteArray();
		} catch (IOException e){
			log.error(e.getMessage(), e);
		}
		return new byte[0];
	}
	private void parseBytes(byte[] ticketBytes){
		// Empty input leaves every field at its default.
		if(ticketBytes.length==0){
			return;
		}
		ByteArrayInputStream bia = new ByteArrayInputStream(ticketBytes);
		BufferedReader br = new BufferedReader(new InputStreamReader(bia));
		try {
			sessionId = br.readLine();
			ownerId = br.readLine();
			userId = br.readLine();
			// A non-numeric expiry line throws NumberFormatException, which is not caught here.
			expTimeMills = Long.parseLong(br.readLine());
			// A ticket with no signature line passes null to the hex conversion.
			signature = StringUtils.hexStringToByteArray(br.readLine());
			log.debug("Sig is " + Arrays.toString(signature));
			log.debug("Signature size = " + signature.length);
			
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public String getUserId() {
		return userId;
	}
	
	/**
	 * Returns the array itself, so writes to it change what verify checks.
	 */
	public byte[] getSignature() {
		return signature;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public Long getExpTimeMills() {
		return expTimeMills;
	}

	public void setExpTimeMills(Long expTimeMills) {
		this.expTimeMills = expTimeMills;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionTicketId) {
		this.sessionId = sessionTicketId;
	}

	public boolean isRenewable() {
		return isRenewable;
	}

	public void setRenewable(boolean isRenewable) {
		this.isRenewable = isRenewable;
	}
}
