/*
 * Buffers query result rows that a producer appends with addSolution, while a consumer reads them
 * through hasNext, hasNextType, next or nextAsMap. Rows and the variable list are guarded by
 * lock_, and sig_ is the monitor that consumers wait on in short timed waits and that producers
 * notify. The stream ends through setDone, close or a stored exception, and it can also be marked
 * stable. An optional Notifiee hears when a consumer starts and stops waiting, times out, and
 * dequeues a row.
 */
package edu.stanford.prpl.impl.datalog.server;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.impl.PRPLProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InsertableQueryResultIterator implements QueryResultIterator
{
  Log log = LogFactory.getLog(InsertableQueryResultIterator.class);
  /**
   * Set by setStable. Only hasNextType reports it, as STABLE; hasNext and next keep waiting
   * regardless.
   */
  protected boolean stable_ = false;
  /**
   * Guards result, vars and allVars, and the row checks against currentRow. It is exposed by
   * lock() so the copy constructor can snapshot another iterator atomically.
   */
  protected Object lock_ = new String();
  /**
   * A separate monitor used only for wait and notify, so a waiting consumer holds no lock_ and
   * does not block addSolution.
   */
  protected Object sig_ = new String();
  protected List<Map<String, ?>> result;
  /**
   * allVars removes duplicates while vars keeps first-seen order, so getResultVars lists the
   * variables in the order they first appeared in any row.
   */
  protected HashSet<String> allVars = new HashSet<String>();
  protected List<String> vars = new ArrayList<String>();
  /**
   * Index of the last row handed out. The starting value -1 means none has been read yet, so row
   * currentRow+1 is always the next to read.
   */
  protected int currentRow = -1;
  protected Exception ex_;
  protected boolean closeOnStable_ = true;
  protected boolean done_ = false;

  public InsertableQueryResultIterator(boolean closeOnStable) {
    result = new ArrayList<Map<String, ?>>();
    ex_ = null;
    closeOnStable_ = closeOnStable;
  }

  public Object lock() {
    return lock_;
  }

  /**
   * Copies the rows, variables and flags under the source's lock, but restarts at row -1, so the
   * copy replays every row already received; the notifiee and the stable flag are not copied.
   */
  public InsertableQueryResultIterator(InsertableQueryResultIterator rhs) {
    synchronized (rhs.lock()) {
      this.result = new ArrayList<Map<String, ?>>(rhs.result);
      this.ex_ = rhs.ex_;
      this.done_ = rhs.done_;
      this.closeOnStable_ = rhs.closeOnStable();
      this.currentRow = -1;
      this.allVars = (HashSet<String>) rhs.allVars.clone();
      this.vars = new ArrayList<String>(rhs.vars);
      this.result = new ArrayList<Map<String, ?>>(rhs.result);
    }
  }

  public static interface Notifiee {
    /**
     * @return false if the iterator should close after a wait times out.
     */
    boolean onTimeout();

    void onWait();

    void onStopWaiting();

    void onDequeue();
  }

  protected boolean waiting_ = false;

  protected Notifiee notifiee_ = null;

  public void reactorIs(Notifiee notifiee) {
    notifiee_ = notifiee;
  }

  public Exception exception() {
    return ex_;
  }

  public List<String> getResultVars() {
    List<String> list;
    synchronized (lock_) {
      list = new ArrayList<String>(vars);
    }
    return list;
  }

  public int getRowNumber() {
    return currentRow;
  }

  @Override
    public boolean hasNext() {
      boolean hasNext = false;

      // Checks for a row under lock_, then waits on sig_ outside that lock for up to 500 ms per
      // round. A notifiee that returns false from onTimeout causes close(), which sets done_, so
      // the next round returns false.
      while (!hasNext) {
        synchronized (lock_) {
          int myCurrentRow = currentRow;
          int resultSize = result.size();
          hasNext = (myCurrentRow+1) < resultSize;
        }

        if (hasNext) {
          __onStopWaiting();
          return true;
        } else {

          if (done_) {
            __onStopWaiting();
            return false;
          } else if(ex_ != null) {
            __onStopWaiting();
            return false;
          } else {
            try {
              __onWait();
              synchronized (sig_) {                
                sig_.wait(500);
              }

              if (!__onTimeout()) {
                close();
              }

            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      __onStopWaiting();
      return false;
    }

    @Override
    public HasNext hasNextType() {
      boolean hasNext = false;

      while (!hasNext) {
        synchronized (lock_) {
          int myCurrentRow = currentRow;
          int resultSize = result.size();
          hasNext = (myCurrentRow+1) < resultSize;
        }

        if (hasNext) {
          __onStopWaiting();
          return HasNext.TUPLE;
        } else {

          if (done_) {
            __onStopWaiting();
            return HasNext.NONE;
          } else if(ex_ != null) {
            __onStopWaiting();
            return HasNext.NONE;
          } else if(stable_) {
            __onStopWaiting();
            return HasNext.STABLE;
          } else {
            try {
              __onWait();
              synchronized (sig_) {                
                sig_.wait(500);
              }

              if (!__onTimeout()) {
                close();
              }
              
              // A set Shutdown property closes the iterator, so the next round returns NONE.
              if(PRPLProperties.getPropertyAsBoolean(PRPLProperties.Property.Shutdown.keyname())){
                close();
              }

            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      __onStopWaiting();
      return HasNext.NONE;
    }

    @Override
    public boolean isOrdered() {
      return false;
    }

    /**
     * Advances currentRow and returns the row under lock_. Once the stream is done or has failed,
     * it returns null instead of waiting, but rows still buffered are returned first.
     */
    @Override
    public Map<String, ?> nextAsMap() {
      Map<String,?> retVal = null;

      while (retVal == null) {

        synchronized (lock_) {
          if ((currentRow+1) < result.size()) {
            currentRow++;
            __onStopWaiting();
            __onDequeue();
            return result.get(currentRow);
          }
        }

        if (retVal == null &&
            (ex_ != null || done_)) {
          return null;
        }

        if (retVal == null) {
          try {
            __onWait();
            synchronized (sig_) {                
              sig_.wait(500);
            }

            if (!__onTimeout()) {
              close();
            }
            
            if(PRPLProperties.getPropertyAsBoolean(PRPLProperties.Property.Shutdown.keyname())){
              close();
            }

          } catch (Exception ex) { }
        }
      }
      __onStopWaiting();
      return null;
    }

    /**
     * waiting_ pairs onWait with onStopWaiting, so each waiting spell is reported once, however
     * many timed waits it spans.
     */
    private void __onWait() {
      if (waiting_) {
        return;
      }

      waiting_ = true;
      if (notifiee_ != null) {
        notifiee_.onWait();
      }
    }

    private void __onStopWaiting() {
      if (!waiting_) {
        return;
      }

      waiting_ = false;
      if (notifiee_ != null) {
        notifiee_.onStopWaiting();
      }
    }

    private boolean __onTimeout() {
      if (notifiee_ != null) {
        return notifiee_.onTimeout();
      }
      return true;
    }

    private void __onDequeue() {
      if (notifiee_ != null) {
        notifiee_.onDequeue();
      }
    }

    /**
     * A typed view over one row map; the typed getters cast the stored value and throw
     * ClassCastException if it has another type.
     */
    private class AppClientQuerySolution
      implements edu.stanford.prpl.api.QueryResultIterator.Solution
    {
      private Map<String, ?> solution;

      public AppClientQuerySolution(Map<String, ?> solution) {
        this.solution = solution;
      }

      public boolean contains(String varName) {
        return this.solution.containsKey(varName);
      }

      public Object get(String varName) {
        return solution.get(varName);
      }

      public BlobResource getBlobResource(String varName) {
        return (BlobResource) solution.get(varName);
      }

      public Resource getResource(String varName) {
        return (Resource) solution.get(varName);
      }

      public String getString(String varName) {
        Object o = solution.get(varName);
        return (o == null ? null : o.toString());
      }

      public Iterator<String> varNames() {
        return solution.keySet().iterator();
      }

      public edu.stanford.prpl.api.Device getDevice(String varName) {
        return (Device) solution.get(varName);
      }

      public edu.stanford.prpl.api.Group getGroup(String varName) {
        return (Group) solution.get(varName);
      }

      public edu.stanford.prpl.api.Identity getIdentity(String varName) {
        return (Identity) solution.get(varName);
      }

    }



    /**
     * Works like nextAsMap but wraps the row and waits 100 ms per round. It never consults
     * onTimeout, so only done_, ex_ or the Shutdown property end an empty wait.
     */
    @Override
    public Solution next() {
      QueryResultIterator.Solution retVal = null;

      while (retVal == null) { 

        synchronized (lock_) {
          if ((currentRow+1) < result.size()) {
            currentRow++;
            retVal = new AppClientQuerySolution(result.get(currentRow));
            __onStopWaiting();
            __onDequeue();
            return retVal;
          }
        }

        if (retVal == null &&
            (ex_ != null || done_)) {
          return null;
        }

        if (retVal == null) {
          try {
            synchronized (sig_) {
              __onWait();
              sig_.wait(100);

            }

            if(PRPLProperties.getPropertyAsBoolean(PRPLProperties.Property.Shutdown.keyname())){
              close();
            }
          } catch (Exception ex) { }
        }

      }
      __onStopWaiting();
      return retVal;
    }

    public void setDone() {
      done_ = true;  
    }

    public boolean closeOnStable() {
      return closeOnStable_;
    }

    public void setStable() {
      stable_ = true;
    }

    /**
     * Registers new variable names, appends the row, and notifies only when the consumer had read
     * everything. For example, with currentRow 2 and 3 rows, everything has been read, so it
     * notifies; with 5 rows, rows 3 and 4 are still unread and no notify is sent.
     */
    public void addSolution(Map<String, ?> solnMap) {
      boolean sig = false;
      synchronized (lock_) {
        for (String variable : solnMap.keySet()) {
          if (!allVars.contains(variable)) {
            allVars.add(variable);
            vars.add(variable);
          }
        }

        // optimization: don't notify if you don't have to (expensive)
        sig = (currentRow+1 >= result.size());

        result.add(solnMap);
      }
      if (sig) {
        synchronized (sig_) {
          sig_.notifyAll();
        }

      }
    }

    /**
     * Returns true if the iterator has nothing pending that was added.
     */
    public boolean wouldBlock() {
      synchronized (lock_) {
        return currentRow+1 >= result.size();
      }
    }

    public boolean stable() {
      return stable_;
    }

    /**
     * Only the first call sets done_ and ends the current waiting spell; rows still buffered stay
     * readable.
     */
    public void close() {
      if(done_) return;
      done_ = true;

      __onStopWaiting();

    }

    public boolean closed() {
      return done_;
    }


  }
