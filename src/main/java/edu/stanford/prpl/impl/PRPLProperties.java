package edu.stanford.prpl.impl;

import edu.stanford.prpl.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The shared class for loading, reading, setting, and storing properties.
 *
 */
public class PRPLProperties {

	/**
	 * Each constant pairs a property key with the default used when the key is absent.
	 */
	public enum Property {
		Shutdown("edu.stanford.prpl.impl.shutdown", "false"),
		UserKey("prpl.user.key", ""),
		JunctionServerAddr("prpl.junction.server", "prpl.stanford.edu");
		
		private final String name_;
		private final String defaultVal_;
		private Property(String propertyName, String defaultVal) {
			name_ = propertyName;
			defaultVal_ = defaultVal;
		}

		public String keyname() {
			return name_;
		}
		public String defaultVal() {
			return defaultVal_;
		}
	}

	private static final Log log = LogFactory.getLog(PRPLProperties.class);

	/**
	 * This is computed once at class load, e.g. "<user.home>/.prpl".
	 */
	public static final String DEFAULT_PROP_DIR = System
			.getProperty("user.home")
			+ File.separator
			+ ".prpl";

	public static final String DEFAULT_PROP_FILE = "prpl.properties";

	/**
	 * All callers share this state. init turns true only after a load succeeds.
	 */
	private static Properties prop = new Properties();

	private static boolean init = false;

	public static final String ERROR_PROPERTIES_NOT_FOUND = "PRPLProperties could not be initialized due to missing prpl.properties file. Please run Config to create the properties";
	
	public static boolean isInitialized() {
		return init;
	}
	
	public static Properties getProperties() {
		return prop;
	}

	/**
	 * A convenient way to retrieve property
	 * @param key
	 * @return 
	 */
	public static String getProperty(String key) {
		// Reads before any successful load throw here.
		if (!init)
			throw new RuntimeException("PRPLProperties is not initialized.");
		
		String s = prop.getProperty(key);
		return StringUtils.trimEvenNull(s);
	}

	/**
	 * Returns the default if the key is not found.
	 * @param key
	 * @param defaultVal
	 * @return
	 */
	public static String getProperty(String key, String defaultVal) {
		if (!init)
			throw new RuntimeException(
					ERROR_PROPERTIES_NOT_FOUND);
		
		// The default applies only when the key is absent. A key with an empty value returns the
		// empty value.
		String s = prop.getProperty(key, defaultVal);
		return StringUtils.trimEvenNull(s);
	}

	/**
	 * Retrieves property by enumerated object rather than string key.
	 * @param property
	 * @return
	 */
	public static String getProperty(Property property) {
		return getProperty(property.keyname(), property.defaultVal());
	}
	
	/**
	 * Returns whether the given property is true. anything other than 'true',
	 * 't', 'y', 'yes', '1' evaluates false.
	 */
	public static boolean getPropertyAsBoolean(String key) {
		// This throws before initialization, like getProperty.
		String s = getProperty(key);

		if (s == null)
			return false;

		s = s.trim();

		// The match ignores case, so "TRUE", "t" and "Yes" are true, while "on" or "2" are false.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T")
				|| s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes")
				|| s.equalsIgnoreCase("1"))
			return true;

		return false;
	}

	/**
	 * Returns whether the given property is true. anything other than 'true',
	 * 't', 'y', 'yes', '1' evaluates false.
	 */
	public static boolean getPropertyAsBoolean(Property prop) {
		// An absent or blank value falls back to the enum default. For example, Shutdown set to ""
		// reads "false", giving false.
		String s = getProperty(prop.keyname());

		if (s == null || s.trim().equals(""))
			s = prop.defaultVal();

		s = s.trim();

		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T")
				|| s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes")
				|| s.equalsIgnoreCase("1"))
			return true;

		return false;
	}
	
	/**
	 * Sets the property to the value.
	 */
	public static void setProperty(String key, boolean val) {
		// The literal "true" or "false" is stored, which the boolean getters read back as
		// expected.
		if (val)
			setProperty(key, "true");
		else
			setProperty(key, "false");
	}
	
	/**
	 * Sets the property to the value.
	 */
	public static void setProperty(String key, String val) {
		if (!init)
			throw new RuntimeException(
					ERROR_PROPERTIES_NOT_FOUND);

		// The value is trimmed before it is stored.
		val = StringUtils.trimEvenNull(val);
		prop.setProperty(key, val);
	}


	public static void storeProperties(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			String comments = "Created on "
					+ Calendar.getInstance().getTime().toString();
			prop.store(out, comments);
		} catch (IOException e) {
			log.error("Error storing properties to file " + file);
			throw e;
		}
	}

	public static void storeProperties(String resourcePath) throws IOException {
		
		// The resource must resolve to a file on disk, since its URL path is opened for writing.
		URL propURL = PRPLProperties.class.getResource(resourcePath);
		
		String comments = "Updated on " + Calendar.getInstance().getTime().toString();
		try (FileOutputStream out = new FileOutputStream(propURL.getPath())) {
			prop.store(out, comments);
		} catch (IOException e) {
			log.error("Error storing properties to path " + resourcePath);
			throw e;
		}
	}
	
	/**
	 * Loads the properties, starting from the default property file
	 * "prpl.properties" in the default directory.
	 * @throws Exception 
	 */
	public static void loadProperties() throws Exception {
		
		//try default path
		loadProperties(DEFAULT_PROP_DIR + File.separator + DEFAULT_PROP_FILE);
	}
	
	/**
	 * Attempts to sequentially search the following properties.
	 * <pre>1. the given resource path.</pre>
	 * <pre>2. classpath, </pre>
	 * <pre>3. the current directory </pre>
	 * <pre>4. the default directory <DEFAULT_PROP_DIR><DEFAULT_PROP_FILE></pre>
	 * @param resourcePath The resource of the properties to be loaded.
	 */
	public static void loadProperties(String resourcePath) throws IOException {
		// The locations are tried in order. The first load that succeeds returns. Each failure is
		// logged, and only the last location's IOException propagates.
		InputStream in = null;

		File resourceFile = new File(resourcePath);
		
		// try absolute path
		try {
			in = new FileInputStream(resourceFile);
			loadProperties(in);
			log.debug("Loaded properties from " + resourceFile.getAbsolutePath());
			return;
		} catch (Exception e1) {
			// Exception is caught, so a missing file and a bad file both move on to the next
			// location.
			log.error("Error loading properties from " + resourceFile.getAbsolutePath() + ".");
		}
		
		// try classpath
		try {
			in = PRPLProperties.class.getClassLoader().getResourceAsStream(
					resourceFile.getName());
			// A missing classpath resource gives a null stream. Loading it throws, which falls
			// through to the current directory.
			loadProperties(in);
			log.debug("Loaded properties from classpath " + resourceFile.getName() + ".");
			return;
		} catch (Exception e2) {
			log.error("Error loading properties from classpath");	
		}
		
		// try current path
		try {
			in = new FileInputStream(resourceFile.getName());
			// Only the file name is used, so this resolves against the working directory.
			loadProperties(in);
			log.debug("Loaded properties from the current dir.");
			return;
		} catch (Exception ex3) {
			log.error("Error loading properties from the current dir");
		}
		
		// try default path
		File defaultFile = new File(DEFAULT_PROP_DIR + File.separator + DEFAULT_PROP_FILE);
		
		// Only IOException is caught here, and it is rethrown because no location is left.
		try {
			in = new FileInputStream(defaultFile);
			loadProperties(in);
			log.debug("Loaded properties from the default path " + defaultFile.getAbsolutePath() + ".");
		} catch (IOException ex) {
			log.error("Error loading properties from the default path " + defaultFile.getAbsolutePath() + " Throw exception!");
			throw ex;
		}
	}
	
	/**
	 * Loads the properties and, if a keystore file is configured, the keystore. No checking for property correctness is being done.
	 * @param inputStream The inputstream of the properties to be loaded.
	 * @throws IOException Thrown if any error occurs while loading the properties.
	 */
	public static void loadProperties(InputStream inputStream) throws IOException {
		// Loading merges into the shared Properties, so keys from an earlier load that this stream
		// lacks are kept.
		prop.load(inputStream);
		log.debug("Loaded properties from classpath inputstream.");

		// init must be set before the keystore lookup, since getProperty throws while it is false.
		init = true;
		
		try {
			// An empty value means no keystore is configured.
			String keyFile = getProperty("prpl.security.keystore.file", "");

			if (! StringUtils.isEmpty(keyFile)) {
				PRPLSecurity.loadKeyStore();
			}
		} catch (Exception e) {
			// A keystore failure is only logged, so the loaded properties stay usable.
			log.error("Failed loading keystore", e);
		}
	}
}
