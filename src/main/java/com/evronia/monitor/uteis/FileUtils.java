package com.evronia.monitor.uteis;

import java.net.URL;

/**
 * File helpers of the launcher.
 */
public class FileUtils {

	/**
	 * @param url
	 *            address of a file
	 * @return the file name at the end of the URL's path
	 */
	public static String getFileName(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

}
