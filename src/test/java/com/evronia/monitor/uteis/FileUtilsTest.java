/*
 * Checks that getFileName keeps only what follows the last slash of the URL path, dropping the
 * host and folders.
 */
package com.evronia.monitor.uteis;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void fileNameIsTheLastPartOfThePath() throws Exception {
		assertEquals("app.jar",
				FileUtils.getFileName(new URL("http://host/dist/app.jar")));
	}

}
