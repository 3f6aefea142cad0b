package com.evronia.monitor.uteis;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the launcher settings from settings.properties in the working
 * directory (the launcher's folder).
 */
public class SettingsReader {

	private static SettingsReader instance;

	private Properties properties = new Properties();

	private SettingsReader() {
		try (InputStream in = new FileInputStream("settings.properties")) {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the one instance, which reads the settings on first use
	 */
	public static synchronized SettingsReader getInstance() {
		if (instance == null) {
			instance = new SettingsReader();
		}
		return instance;
	}

	/**
	 * @return URL of the application jar on the update site
	 */
	public String getRemoteFile() {
		return properties.getProperty("remoteFile");
	}

	/**
	 * @return URL of the file on the update site that holds the newest version
	 */
	public String getRemoteVersionFile() {
		return properties.getProperty("remoteVersionFile");
	}

	/**
	 * @return comma-separated command that starts the application, where
	 *         {@code @newPath} stands for the launcher's folder
	 */
	public String getRunCommand() {
		return properties.getProperty("runCommand");
	}

}
