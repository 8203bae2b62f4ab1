package edu.stanford.prpl.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for loading and storing Properties.
 */
public class PropertiesUtils
{
	static Log log = LogFactory.getLog(PropertiesUtils.class);

	/**
	 * Load a property file from an InputStream object.
	 */
	public static Properties loadProperties(InputStream inputstream) throws IOException {
		Properties prop = new Properties();
		prop.load(inputstream);
		return prop;
	}

	/**
	 * Load a property file. This method tries to read from a file
	 * path. If the file can't be found, then we assume that the file resource
	 * is on the class path.
	 */
	public static Properties loadProperties(String resourcePath) throws IOException{
		// The path is first tried on the filesystem. Any IOException, including a missing file,
		// falls back to a classpath resource with the same name.
		InputStream in;
		try (InputStream file = new FileInputStream(resourcePath)) {
			log.debug("Loaded " + resourcePath);
			return loadProperties(file);
		} catch(IOException e1){
			log.debug("Error loading properties from " + resourcePath + ". Trying the default path.");
			log.debug("Trying the classpath.");
			try {
				in = PropertiesUtils.class.getClassLoader().getResourceAsStream(resourcePath);
				if (in == null)
					throw new FileNotFoundException(resourcePath);
				log.debug("Loaded " + resourcePath);
				return loadProperties(in);
			} catch (IOException ex){
				log.error("Error loading properties. Throw exception!");
				throw ex;
			}
		}
	}

	/**
	 * Store a Properties element to file.
	 */
	public static void storeProperties(Properties prop, File resourcePath) throws IOException{
		try(FileOutputStream out = new FileOutputStream(resourcePath)){
			// Properties.store writes this text as a "#" comment line above its own timestamp
			// line.
			String comments = "Created on " + Calendar.getInstance().getTime().toString();
			prop.store(out, comments);
		} catch(IOException e){
			log.error("Error storing properties to file " + resourcePath);
			throw e;
		}
	}
}
