package edu.stanford.prpl.api.socialite;

/*
 * Used internally to get the result of Socialite query.
 */
public interface SocialiteQuery{
	public String toString();

	/**
	 * Example of the id rule below: ids base-0, base-1, base-2 share the base "base"; the suffix
	 * counts sends of that query.
	 */
	public String getQuery();
	
	/***
	 * Returns the queryId. 
	 */
	public String getQueryId() ;
	
	/****
	 * Returns the queryId base. 
	 * The queryIdBase is the left term before '-' of a queryId run in remote hosts.
	 * The right term after - is a number that begins by 0 and incremented by 1. The goal of this number is to 
	 * 		remember the previous query result. Without it the receving host will think the same query is sent again, and cause stackoverflow. 
	 */
	public String getQueryIdBase() ;
	

}
