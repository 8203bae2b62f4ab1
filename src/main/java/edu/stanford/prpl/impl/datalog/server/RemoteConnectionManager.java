/*
 * Runs a datalog query on a remote server and pushes the results to a DatalogCallback from a
 * background thread. runQuery sends the query, wraps the response in an XStream receiver, records
 * this manager in a static map under the query's ID, and starts the thread. run then reads objects
 * until a done marker arrives, a failure occurs, or it closes on stable, and finally calls back
 * with "DONE". sendKillRequest uses the same ID to find and stop a running manager. Because each
 * instance is a Thread, runQuery can start it only once.
 */
package edu.stanford.prpl.impl.datalog.server;

import com.thoughtworks.xstream.XStreamException;

import edu.stanford.prpl.api.ConnectionManager;
import edu.stanford.prpl.api.DatalogCallback;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteConnectionManager extends Thread implements ConnectionManager {

  ClientRequestHandler requestHandler_;
  URL serverURL_;
  DatalogCallback callback_;
  PrPlObjectStreamFactory.PrPlObjectReceiver por_;
  String query_id_;
  boolean done_, closeOnStable_, stable_;
  /**
   * Control strings read between result objects: run stops on DONE_TOK, reports STABLE_TOK, and
   * skips KEEP_TOK.
   */
  public static String DONE_TOK = "%DONE%", STABLE_TOK = "%STABLE%", KEEP_TOK = "%TTL%"; 

  /**
   * Maps query IDs to the managers reading them; runQuery adds entries and this class never
   * removes them.
   */
  private static HashMap<String, Object> conn_map_ = new HashMap<String, Object>();

  public RemoteConnectionManager(ClientRequestHandler requestHandler, URL serverURL) {
    requestHandler_ = requestHandler;
    serverURL_ = serverURL;
    done_ = false;
  }

  /**
   * Takes the text between "ID=|" and the next "|". For example, "q ID=|42| x" gives start 6 and
   * end 8, so the result is "42". If no "|" follows, substring throws
   * StringIndexOutOfBoundsException.
   */
  public String get_ID(String query) {
    int start = query.indexOf("ID=|") + 4;
    int end = query.indexOf("|", start);
    return query.substring(start, end);
  }

  public void sendKillRequest(String query) {
    String query_id = get_ID(query);
    try {
      requestHandler_.sendKillRequest(serverURL_, query);
      RemoteConnectionManager connManager = (RemoteConnectionManager) conn_map_.get(query_id);
      if( connManager != null) {
        connManager.done_ = true;
        // stop() ends the reading thread before it can tell its callback, so tell it here.
        connManager.callback_.onResults("DONE");
        connManager.stop();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void runQuery(String query, boolean closeOnStable, DatalogCallback callback, boolean poll) {
    callback_ = callback;
    try {
      query_id_ = get_ID(query);
      InputStream ins = requestHandler_.sendDatalogQuery(serverURL_, query);
      por_ = PrPlObjectStreamFactory.xstreamReceiverNew(ins);
      closeOnStable_ = closeOnStable;
      conn_map_.put(query_id_, this);
      start();
    } catch (Exception e) {
      // The caller learns of it; no thread was started that could call back.
      throw ClientExceptionHandler.handleAndReturn(e);
    }
  }
  
  public void runQuery(String query, boolean closeOnStable, DatalogCallback callback, int timeOut) {
    //TODO Implement this
  }

  @SuppressWarnings("unchecked")
  public void run() {
    // Allows up to two reconnect attempts per decode failure, 100 ms apart, and the count restarts
    // for each failure.
    int limit = 2;
    Object oIn = null;
    while( !done_ ) {
      try {
        oIn = por_.read();
      } catch (XStreamException xs) {
        int i = 0;
        for(i = 0; i < limit; i++) {
          try {
            sleep(100);
            InputStream ins = requestHandler_.reconnectQuery(serverURL_, query_id_);
            por_ = PrPlObjectStreamFactory.xstreamReceiverNew(ins);
            break;
          } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Cant seem to connect to server !");
          }
        }  
        System.out.println("i = " + i);
        if( i == limit )
          break; 
        else {
          continue;
        }
      } catch (Exception ex) {
        System.out.println(ex.getMessage() + ex.toString());
        done_ = true;
        try{
          por_.close();
        } catch (Exception x) {
          System.out.println(ex.getMessage() + ex.toString());
        }
        break;
      }

      if(!(oIn instanceof String)) {
        // A list batch is delivered one row at a time, each element cast to a Map.
        if(oIn instanceof ArrayList) {
          ArrayList<Object> arrObj = (ArrayList<Object>) oIn;
          Iterator<Object> pcb_tuples = arrObj.iterator();
          while(pcb_tuples.hasNext()) {
            Map<String, ?> in = (Map<String, ?>) pcb_tuples.next();
            callback_.onResults(in);
          }
        }
        if(oIn instanceof Map) {
          callback_.onResults(oIn);
        }
      } else {
        String str = (String) oIn;
        if( DONE_TOK.equals(str) ) {
          done_ = true;
          System.err.println("Done");
          break;
        } else if( STABLE_TOK.equals(str) ) {
          stable_ = true;
          callback_.onResults(str);
          if( closeOnStable_ ) {
            done_ = true;
            break;
          }
        } else if( KEEP_TOK.equals(str) ) {
          continue;
        }else {
          try{
            por_.close();
          } catch (Exception ex) {
            System.out.println(ex.getMessage());
          }
          break;
        }
      }
    }
    // Every break out of the loop leads here, so reading always ends by reporting "DONE".
    callback_.onResults("DONE"); 
  }

  public void close() {
    por_.close();
  }
}
