/*
 * Represents a signed resource ticket carrying a resource URI, the holder's identity, an expiry in
 * milliseconds, a right and a list of blob server URLs. The fields are written as
 * newline-terminated lines, with the identity stored as its key and the URL list preceded by its
 * count. SHA1withRSA signs or verifies exactly those lines. The transmitted form appends the hex
 * signature, and parseBytes reads the same order back, so getRawBytes and parseBytes must change
 * together.
 */
package edu.stanford.prpl.impl.security;

import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.CryptoUtils;
import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.URIUtils;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlobTicket extends Ticket {
	static Log log = LogFactory.getLog( BlobTicket.class );
	String resourceURI = new String();
	String identityURI = new String();
	Long expTimeMills = 0L;
	String right = new String();
	List<String> blobServerURLs = new ArrayList<String>();
	/**
	 * Stays empty until sign runs or a ticket is parsed.
	 */
	byte[] signature = new byte[0];
	
	
	public BlobTicket(){
		super();
	}
	
	public BlobTicket(String tixString, boolean decode){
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
		// Valid means the signature checks and the expiry is not before now: an expiry equal to
		// the current millisecond still passes, and a null expiry never expires.
		boolean verified =verify(key);
		long curTimeMills = System.currentTimeMillis();
		boolean unexpired = (expTimeMills != null ? (expTimeMills
				.longValue() >= curTimeMills) : true);
		
		log.debug("verified=" + verified + " unexpired=" + unexpired
				+ " expTime = " + expTimeMills + " curTime=" + curTimeMills);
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
			// The signature covers getRawBytes, so changing any field after signing makes verify
			// fail until the ticket is signed again.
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
			bo.write(resourceURI.getBytes());
			bo.write("\n".getBytes());

			// Only the identity key is written; parseBytes rebuilds the URI from that key.
			bo.write(URIUtils.getIdentityKey(identityURI).getBytes());
			bo.write("\n".getBytes());

			bo.write(expTimeMills.toString().getBytes());
			bo.write("\n".getBytes());
			bo.write(right.getBytes());
			bo.write("\n".getBytes());
			// The count line tells parseBytes how many URL lines to read, and the else branch
			// still writes 0. For example, resource r, key k, expiry 1000, right read and one URL
			// u give "r\nk\n1000\nread\n1\nu\n".
			if(CollectionUtils.hasElement(blobServerURLs)){
				bo.write(Integer.toString(blobServerURLs.size()).getBytes());
				bo.write("\n".getBytes());
				for(String blobServerURL:blobServerURLs){
					bo.write(blobServerURL.getBytes());
					bo.write("\n".getBytes());
				}
			} else {
				bo.write(Integer.toString(0).getBytes());
				bo.write("\n".getBytes());
			}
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
			// The raw lines already end in a newline, so the hex signature becomes the final line
			// without a separator.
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
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ticketBytes)));
		try {
			resourceURI = br.readLine();
			
			String identityKey = br.readLine();
			identityURI = URIUtils.getIdentityURI(identityKey);

			// A non-numeric expiry or count line throws NumberFormatException, which is not caught
			// here.
			expTimeMills = Long.parseLong(br.readLine());
			right = br.readLine();
			int numOfBS = Integer.parseInt(br.readLine());
			blobServerURLs = new ArrayList<String>();
			for(int i=0;i<numOfBS;i++) {
				String line = br.readLine();
				// If the input ends before the count is reached, the loop stops early and the
				// signature line is then read as null.
				if (line==null)
					break;
				blobServerURLs.add(line);
			}
			signature = StringUtils.hexStringToByteArray(br.readLine());
			log.debug("Sig is " + Arrays.toString(signature));
			log.debug("Signature size = " + signature.length);
			
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public Long getExpTimeMills() {
		return expTimeMills;
	}

	public String getIdentityURI() {
		return identityURI;
	}

	public String getResourceURI() {
		return resourceURI;
	}

	public String getRight() {
		return right;
	}

	public List<String> getBlobServerURLs() {
		// Returns the live list, so changes made through it alter what gets signed and verified.
		return blobServerURLs;
	}
	
	public void setExpTimeMills(Long expTimeMills) {
		this.expTimeMills = expTimeMills;
	}

	public void setIdentityURI(String identityURI) {
		this.identityURI = identityURI;
	}

	public void setResourceURI(String resourceURI) {
		this.resourceURI = resourceURI;
	}

	public void setRight(String right) {
		this.right = right;
	}

	/**
	 * Appends without checking, so a duplicate URL is kept, counted and signed like any other.
	 */
	public void addBlobServerURLs(String blobServerURL) {
		if (blobServerURLs == null)
			blobServerURLs = new ArrayList<String>();
		blobServerURLs.add(blobServerURL);
	}
}
