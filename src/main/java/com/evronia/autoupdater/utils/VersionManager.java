package com.evronia.autoupdater.utils;

import com.evronia.monitor.uteis.FileUtils;
import com.evronia.monitor.uteis.SettingsReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Compares the installed application version with the newest one on the
 * update site.
 */
public class VersionManager {

	/**
	 * @return true when the update site holds another version than the
	 *         installed jar, or nothing is installed
	 * @throws java.io.FileNotFoundException
	 *             if the update site lacks the version file
	 * @throws IOException
	 *             if the update site cannot be reached
	 */
	public boolean isNewVerAvailable() throws IOException {
		SettingsReader settings = SettingsReader.getInstance();
		String remoteVersion;
		try (InputStream in = new URL(settings.getRemoteVersionFile())
				.openStream()) {
			remoteVersion = new String(in.readAllBytes(),
					StandardCharsets.UTF_8).trim();
		}
		String fileName = FileUtils.getFileName(new URL(settings
				.getRemoteFile()));
		return !remoteVersion.equals(getInstalledVersion(fileName));
	}

	/**
	 * @param fileName
	 *            installed jar in the working directory
	 * @return the Implementation-Version of the jar's manifest, or null if
	 *         there is none
	 */
	private String getInstalledVersion(String fileName) throws IOException {
		if (!new File(fileName).isFile()) {
			return null;
		}
		try (JarFile jar = new JarFile(fileName)) {
			Manifest manifest = jar.getManifest();
			return manifest == null ? null : manifest.getMainAttributes()
					.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
	}

}
