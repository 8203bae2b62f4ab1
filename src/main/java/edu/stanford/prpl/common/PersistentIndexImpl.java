/*
 * Keeps a key-to-entry map on disk in a JDBM HTree stored in a record file named after the index,
 * next to a separate record that holds a last-modified time. The constructor finds both records
 * through named objects, or creates them the first time. Reads walk the tree. Synchronized writes
 * change the tree and the in-memory lastModifiedTime. The record manager opens with
 * jdbm.autoCommit set to true, and persist() and close() also commit.
 */
package edu.stanford.prpl.common;

import edu.stanford.prpl.api.PersistentIndex;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.helper.FastIterator;
import jdbm.htree.HTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentIndexImpl<K,E> implements PersistentIndex<K,E>{

	private static Log log= LogFactory.getLog(PersistentIndexImpl.class);

	
	final String name;
	final String INDEX_REC= "INDEX";
	final String LAST_MODIFIED_REC= "LAST_MODIFIED";

	long lastModifiedRecId;
	long indexRecId;
	long lastModifiedTime; 
	RecordManager recManager;

	HTree tree ;
	
	public PersistentIndexImpl(String rootIndexPath, String name) throws IOException{
		Properties properties=new Properties();
		// The directory is created if needed, and the record file lives at rootIndexPath/name.
		properties.put("jdbm.autoCommit", "true");
		this.name=name;
		File dirPath = new File(rootIndexPath);
		dirPath.mkdirs();

		File filePath = new File( dirPath, name );
	
		recManager = 
			RecordManagerFactory.createRecordManager( filePath.getCanonicalPath(), properties );
		
		indexRecId=recManager.getNamedObject(INDEX_REC);
		lastModifiedRecId=recManager.getNamedObject(LAST_MODIFIED_REC);

		// An id of 0 means the name was never stored, so the file is new. The tree and a time
		// record are created, and their ids are saved under the names so that later opens can find
		// them.
		if (indexRecId==0) {
			// first time, create the HTree and 2 record manager
			tree= HTree.createInstance(recManager);
			indexRecId= tree.getRecid();
			lastModifiedTime=System.currentTimeMillis();
			lastModifiedRecId=recManager.insert(new Long(lastModifiedTime));
	
			recManager.setNamedObject(INDEX_REC, indexRecId);
			recManager.setNamedObject(LAST_MODIFIED_REC, lastModifiedRecId);
		}
		else {
			// For an existing file, the tree is reloaded by its stored id and the saved time is
			// read back as a Long.
			tree= HTree.load(recManager, indexRecId);
			
			lastModifiedTime= ((Long)recManager.fetch(lastModifiedRecId)).longValue();
		}

	}
	
	@Override
	public synchronized void close(){
		if (recManager!=null) {
			try {
				// The commit runs before close so that pending changes reach the file. An
				// IOException is printed and otherwise ignored.
				recManager.commit();
				recManager.close();
			} catch (IOException e) {
				// ignored.
				e.printStackTrace();
			}
		}
		log.debug("PI-"+name+ " closed.");
	}
	
	@Override
	public synchronized void clearIndex() {
		// TODO: Maybe some other optimized method than looping possible here.
		try {
			// The keys are collected first: the HTree iterator fails once the tree changes under it.
			for (Object key : keySet()) {
				tree.remove(key);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A new time is stamped even when the index was already empty. Like updateIndex and
		// remove, this changes only the in-memory time, not the stored record.
		lastModifiedTime=System.currentTimeMillis();
		log.debug("PI-"+name+ " cleared.");
	}

	@Override
	public java.util.Set<E> entrySet() {
		Set<E> entrySet= new LinkedHashSet<E>();
		try {
			// The FastIterator returns null when exhausted. Each entry is fetched by its key, and
			// the LinkedHashSet keeps one copy of equal entries, so two keys holding equal entries
			// give a single element.
			FastIterator iter = tree.keys();
			Object key;
			while( (key=iter.next())!=null ) {
				entrySet.add((E)tree.get(key));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entrySet;
	}

	@Override
	public E getEntry(Object key) {
		try {
			// On an IOException the trace is printed and null is returned.
			return (E)tree.get(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getIndexName() {
		return name;
	}



	@Override
	public boolean isModifiedSince(Calendar calendar) {
		long t1=calendar.getTimeInMillis();
		long t2 = this.lastModifiedTime ;
		// The check is strictly later, so a calendar equal to the last change counts as not
		// modified.
		return t2>t1;
	}



	@Override
	public java.util.Set<K> keySet() {
		Set<K> keySet= new LinkedHashSet<K>();
		try {
			FastIterator iter = tree.keys();
			Object key;
			while( (key=iter.next())!=null ) {
				keySet.add((K)key);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keySet;
	}

	@Override
	public Calendar lastModified() {
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(lastModifiedTime);
		return cal;
	}

	@Override
	public synchronized void persist() {
		try {
			recManager.commit();
		} catch (IOException e) {
			//	ignored;
			log.error("Persisting index failed.",e);
		}
		log.debug("PI-"+name+ " persisted.");
	}

	@Override
	public synchronized void remove(Object key) {
		
		try {
			tree.remove(key);
			// only record the time when key still existed in the index;
			lastModifiedTime=System.currentTimeMillis();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		log.debug("PI-"+name+ " key: "+key+" removed.");
	}

	@Override
	public synchronized void updateIndex(Object key, Object entry) {
		try {
			// put replaces any entry already stored under an equal key.
			tree.put(key, entry);
			lastModifiedTime=System.currentTimeMillis();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		log.debug("PI-"+name+ " key: "+key+" updated.");
	}

	@Override
	public synchronized void setModifiedDate(Calendar calendar) {
		try {
			
			// Together with the constructor, this is the only place that writes the time record.
			// The long is boxed to a Long, which matches the cast made when the file is reopened.
			recManager.update(lastModifiedRecId, calendar.getTimeInMillis());
			lastModifiedTime=calendar.getTimeInMillis();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		
	}
	
}
