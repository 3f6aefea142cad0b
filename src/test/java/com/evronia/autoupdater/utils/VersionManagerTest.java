/*
 * Checks that isNewVerAvailable throws FileNotFoundException when the server answers but has no
 * version file, and a different IOException when the server is down, so the two failures can be
 * told apart. Settings have to be written before VersionManager first asks SettingsReader, which
 * loads the file only once.
 */
package com.evronia.autoupdater.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs in the working directory that the build gives the tests, where it
 * writes the settings.properties that SettingsReader reads.
 */
public class VersionManagerTest {

	@Test
	public void missingVersionFileAndUnreachableServerAreToldApart()
			throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", 0), 0);
		// The server has no contexts, so every path returns 404, which URL.openStream reports as
		// FileNotFoundException.
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		Files.writeString(Paths.get("settings.properties"), "remoteFile=" + site
				+ "/app.jar\nremoteVersionFile=" + site + "/version.txt\n");
		VersionManager versionManager = new VersionManager();

		assertThrows(FileNotFoundException.class,
				versionManager::isNewVerAvailable);

		// Once the server stops, the connection is refused, which raises an IOException of another
		// kind.
		server.stop(0);
		IOException unreachable = assertThrows(IOException.class,
				versionManager::isNewVerAvailable);
		assertFalse(unreachable instanceof FileNotFoundException);
	}

}
