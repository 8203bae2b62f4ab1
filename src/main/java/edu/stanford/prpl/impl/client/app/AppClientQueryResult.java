/*
 * Wraps a query result that is already held as a list of rows, where each row maps a variable name
 * to a value, in the QueryResultIterator interface. The constructor gathers the variable names
 * from all rows. next() moves a cursor forward and wraps that row's map in the inner Solution
 * class. The remaining status methods return fixed answers: no exception, never blocking, never
 * ordered.
 */
package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class AppClientQueryResult implements QueryResultIterator {

	private List<Map<String, ? >> result;
	
	private HashSet<String> allVars;
	
	/**
	 * Cursor index of the last row returned. It starts at -1, so the first next() call reads row
	 * 0.
	 */
	private int currentRow = -1;

	public AppClientQueryResult( List<Map<String, ? >> result ) {
		this.result = result;
		
		// A LinkedHashSet keeps the variable names in the order they are first seen, and a name
		// that appears in several rows is kept only once.
		allVars = new LinkedHashSet<String>();
		
		for ( Map<String, ? > hashtable : result )
			allVars.addAll( hashtable.keySet( ) );
	}

	public List<String> getResultVars( ) {
		return new ArrayList<String>( allVars );
	}

	public int getRowNumber( ) {
		return currentRow;
	}

	public boolean hasNext( ) {
		// With 3 rows, after three next() calls currentRow is 2 and 2 + 1 < 3 fails, so iteration
		// ends.
		return ( currentRow + 1 ) < result.size( );
	}

	public boolean isOrdered( ) {
		return false;
	}

	public Solution next( ) {
		return new AppClientQuerySolution( result.get( ++currentRow ) );
	}

	public void close() {
	}

  public Exception exception() {
    return null;
  }

  public boolean wouldBlock() {
    return false;
  }

  public boolean stable() {
    return false;
  }

  public HasNext hasNextType() {
    if( hasNext( ) ) return HasNext.TUPLE;
    return HasNext.STABLE;
  }

	
	private class AppClientQuerySolution implements Solution {
		private Map<String, ? > solution;
		public AppClientQuerySolution( Map<String, ? > solution ) {
			this.solution = solution;
		}
		
		public boolean contains( String varName ) {
			return solution.containsKey( varName );
		}
		public Object get( String varName ) {
			return solution.get( varName );
		}
		public BlobResource getBlobResource( String varName ) {
			return ( BlobResource )solution.get( varName );
		}
		public Resource getResource( String varName ) {
			return ( Resource )solution.get( varName );
		}
		public String getString( String varName ) {
			Object o = solution.get( varName );
	    return o == null ? null : o.toString( );
		}
		public Iterator<String> varNames(  ) {
			return solution.keySet( ).iterator( );
		}
    public Device getDevice(String name) {
      return ( Device )solution.get( name );
    }
    public Group getGroup(String name) {
      return ( Group )solution.get( name ); 
    }
    public Identity getIdentity(String name) {
      return ( Identity )solution.get( name ); 
    }
	}	
}
