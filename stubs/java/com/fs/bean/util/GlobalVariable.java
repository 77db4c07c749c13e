// Stand-in for the in-house framework's settings: the properties file named by -Dglobal.config.
package com.fs.bean.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class GlobalVariable {
	private static Properties properties;
	private static String file;

	/** Read again when -Dglobal.config names another file. */
	public static synchronized Object getVariable(String name) {
		String named = System.getProperty("global.config", "conf/global.properties");
		if (properties == null || !named.equals(file)) {
			Properties loaded = new Properties();
			file = named;
			try (InputStream in = new FileInputStream(named)) {
				loaded.load(in);
			} catch (Exception ex) {
				System.err.println("global settings not read: " + ex);
			}
			properties = loaded;
		}
		return properties.getProperty(name);
	}
}
