/*
 * Stand-in for the maker's hk.rennevik.javalib library, which no registry serves: only the member
 * that this program calls.
 */
package hk.rennevik.javalib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {

	/**
	 * Returns the value of key in the properties file at resource on the class path, or null when
	 * the file or the key is missing.
	 */
	public static String getProperty(String resource, String key) {
		try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty(key);
		} catch (IOException ex) {
			return null;
		}
	}
}
