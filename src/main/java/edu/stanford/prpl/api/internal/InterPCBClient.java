/*
 * Declares the calls a client makes to run Datalog and Socialite queries, post a closure command,
 * fetch a resource blob ticket, and read its own and a friend's ids. Each remote-query kind has a
 * pair of methods: a void call that submits the query, and a call that takes a query id and
 * returns an HttpURLConnection for the reply.
 */
package edu.stanford.prpl.api.internal;

import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.api.socialite.SocialiteQuery;

import java.net.HttpURLConnection;

public interface InterPCBClient {
	
	/**
	 * PRPL API
	 * 
	 * @param query
	 */
	QueryResultIterator runDatalogQuery(String query);
	
	/**
	 * PRPL Internal
	 * 
	 * @param path
	 * @param query
	 * @param myPCBId
	 */
	String closureCommandCoordinatorPost(String path, String query, String myPCBId);
		
	/**
	 * @param url
	 * @param query
	 */
	public String runQuery(String url, String query);


	public Ticket getResourceBlobTicket(String blbId, String ownerId);
	
	public String getFriendId();
	
	public String getMyPcbId();

	public void runDatalogRemoteQuery(String remoteQuery) ;


	public HttpURLConnection respondForRemoteQuery(String queryId);


	public void runSocialiteRemoteQuery(SocialiteQuery query);


	public HttpURLConnection replySocialiteRemoteQuery(String queryId);

}
