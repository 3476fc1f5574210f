/*
 * Reads the system property net.pelnono.pos.tse.configFile once at class load and resolves the
 * "path" entry of the properties file it names; any failure yields null.
 */
package net.pelnono.pos.tse.common;

import java.io.FileReader;
import java.util.Properties;

public class TSEAdapterCryptovisionBase {
	
	private static final String CONFIG_FILE_PROPERTY = "net.pelnono.pos.tse.configFile";
	protected static String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
	
	public static String getConfigFile() {
		return configFile;
	}

	
	public static String getTSEPath() {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(getConfigFile())) {
			props.load(reader);
			return props.getProperty("path");
		} catch (Exception e) {
			// no readable config file: no path
		}
		// Reached when the property is unset, the file cannot be read, or loading throws.
		return null;
	}
	

}
