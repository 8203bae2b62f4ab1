/*
 * Iterates over rows read from an object stream, always keeping one object read ahead. The
 * constructor and each next() call fetch the following object, so hasNext() only checks whether a
 * row is buffered. A row is buffered. The string END, or any read or class-loading failure, ends
 * the iteration. Any other string or object throws.
 */
package edu.stanford.prpl.api.socialite;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RowIterator implements Iterator<IRow>{
	private static Log log = LogFactory.getLog(RowIterator.class);

	ObjectInputStream ois=null;
	IRow nextRow=null;
	
	
	public RowIterator(ObjectInputStream ois){
		this.ois=ois;
		fetchNext();
	}
	
	private void fetchNext(){
		Object o=null;
		try {
			o = ois.readObject();
		} catch (IOException e) {
			nextRow=null;
			log.error(e.getMessage(), e);
			return ;

		} catch (ClassNotFoundException e) {
			nextRow=null;
			log.error(e.getMessage(), e);
			return ;
		}
		// After a failed read the caller sees an ordinary end of rows, because only the log
		// records the error.
		if (o instanceof IRow){
			nextRow= (IRow)o;
		}
		else if (o instanceof String){
			// this is expected to be already an END message
			String cmd=(String) o;
			if (cmd.equals("END")){
				nextRow= null;
			}
			else{
				throw new RuntimeException("Received wierd message:"+cmd);
			}
		}
		else {
			throw new RuntimeException("Received wierd object:"+o);
		}
	}

	@Override
	public boolean hasNext() {
		if (nextRow!=null) return true;
		else return false;
	}

	@Override
	public IRow next() {
		// Past the end, next() returns null instead of throwing, and it fetches again from the
		// stream.
		IRow row=nextRow;
		fetchNext();
		return row;
	}

	@Override
	public void remove() {
		throw new RuntimeException("Should not be called");	
	}
	
}
