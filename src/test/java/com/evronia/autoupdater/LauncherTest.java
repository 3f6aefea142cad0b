/*
 * Runs the launcher's App class in a child JVM against an update site that an in-process HTTP
 * server serves, then checks the installed jar's manifest version, what the launcher printed, and
 * that the run command wrote ran.txt. setUp starts the server, writes settings.properties that
 * point at it and installs a 1.0 jar, so each test starts from the same installed state. Each test
 * then fills the site map through serve or site.put, may set chunked or sentBytes, and calls
 * launch followed by the checking helpers. The server handler reads site, chunked and sentBytes on
 * every request, so a change made before launch shapes the next download.
 */
package com.evronia.autoupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher as its users do, in a child JVM whose working directory
 * holds settings.properties and the installed jar, against an update site
 * served on 127.0.0.1 by this test.
 */
public class LauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ResourceBundle messages = ResourceBundle
			.getBundle("resources.MessagesBundle");

	/** Files of the update site by path */
	private Map<String, byte[]> site = new HashMap<>();
	/** Whether the site sends files without their length */
	private boolean chunked;
	/** Bytes of a file that the site sends before it drops the connection */
	private int sentBytes = Integer.MAX_VALUE;
	private HttpServer server;
	private File installed;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server address when
		// the URLs are built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = site.get(exchange.getRequestURI().getPath());
			// A length of -1 sends a 404 with no body, 0 sends the body chunked without a declared
			// length, and any other value declares the full jar length.
			exchange.sendResponseHeaders(body == null ? 404 : 200,
					body == null ? -1 : chunked ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body, 0, Math.min(body.length, sentBytes));
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The run command is split at commas into sh, -c and the script; the launcher puts its
		// folder in place of @newPath, and the script writes that folder to ran.txt in the working
		// directory.
		Files.writeString(folder.newFile("settings.properties").toPath(),
				"remoteFile=" + url + "/dist/app.jar\n"
						+ "remoteVersionFile=" + url + "/version.txt\n"
						+ "runCommand=sh,-c,echo @newPath > ran.txt\n");
		// The name app.jar matches the last part of the remoteFile path, which is where the
		// launcher looks for the installed jar.
		installed = new File(folder.getRoot(), "app.jar");
		Files.write(installed.toPath(), jar("1.0"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void swingLauncherInstallsNewerJarAndRunsCommand() throws Exception {
		serve("2.0");
		launch();
		assertEquals("2.0", installedVersion());
		assertCommandRan();
	}

	@Test
	public void swingLauncherRunsCommandAtOnceWhenUpToDate() throws Exception {
		byte[] before = Files.readAllBytes(installed.toPath());
		serve("1.0");
		launch();
		// Identical bytes show that the jar was not downloaded again when the versions match.
		assertArrayEquals(before, Files.readAllBytes(installed.toPath()));
		assertCommandRan();
	}

	@Test
	public void consoleLauncherPrintsProgressInstallsNewerJarAndRunsCommand()
			throws Exception {
		serve("2.0");
		String output = launch("-console");
		StringBuilder progress = new StringBuilder();
		// The expected text is every tenth percent from 10 to 100, one per line, followed directly
		// by the completion message.
		for (int percent = 10; percent <= 100; percent += 10)
			progress.append(percent).append("%").append(System.lineSeparator());
		assertTrue(output, output.contains(progress + messages.getString("complete")));
		assertEquals("2.0", installedVersion());
		assertCommandRan();
	}

	@Test
	public void consoleLauncherBranches() throws Exception {
		byte[] before = Files.readAllBytes(installed.toPath());
		// Only the version file is served, and it matches the installed 1.0, so the launcher
		// should never need the jar.
		site.put("/version.txt", "1.0".getBytes());
		String output = launch("-console");
		assertTrue(output, output.contains(messages.getString("up.to.date")));
		assertArrayEquals(before, Files.readAllBytes(installed.toPath()));
		assertCommandRan();

		// The update site lacks the version file
		site.clear();
		// With the site empty, the version request gets a 404; the launcher must report it and
		// still run the command.
		output = launch("-console");
		assertTrue(output, output.contains(messages
				.getString("cannot.retrieve.remote.version")));
		assertCommandRan();
	}

	@Test
	public void consoleLauncherInstallsJarOfUnknownOrZeroLength()
			throws Exception {
		serve("2.0");
		chunked = true;
		String output = launch("-console");
		// Without a declared length no percentage can be worked out, so no percent sign may
		// appear.
		assertFalse(output, output.contains("%"));
		assertTrue(output, output.contains(messages.getString("complete")));
		assertEquals("2.0", installedVersion());

		chunked = false;
		site.put("/version.txt", "3.0".getBytes());
		// An empty jar under a new version checks that a download of zero bytes still completes.
		site.put("/dist/app.jar", new byte[0]);
		output = launch("-console");
		assertTrue(output, output.contains(messages.getString("complete")));
		// The length is checked instead of the version because an empty file has no manifest to
		// read.
		assertEquals(0, installed.length());
		assertCommandRan();
	}

	@Test
	public void consoleLauncherKeepsInstalledJarWhenDownloadIsCutShort()
			throws Exception {
		byte[] before = Files.readAllBytes(installed.toPath());
		serve("2.0");
		// The site then cuts off after 100000 of the jar's more than 150000 bytes.
		sentBytes = 100000;
		String output = launch("-console");
		assertTrue(output, output.contains(messages
				.getString("cannot.retrieve.remote.version")));
		assertArrayEquals(before, Files.readAllBytes(installed.toPath()));
		assertCommandRan();
	}

	/**
	 * Puts the given version and a jar of it on the update site
	 */
	private void serve(String version) throws IOException {
		// The trailing newline checks that the version read from the site is trimmed before it is
		// compared.
		site.put("/version.txt", (version + "\n").getBytes());
		site.put("/dist/app.jar", jar(version));
	}

	/**
	 * @return an application jar of the given version, over 100 KB so that
	 *         each 1 KB chunk adds less than 1% to the progress
	 */
	private static byte[] jar(String version) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION,
				version);
		// Random bytes barely compress, so the jar stays above 150000 bytes, and jars of the same
		// version still differ.
		byte[] data = new byte[150000];
		new Random().nextBytes(data);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			jar.putNextEntry(new ZipEntry("data.bin"));
			jar.write(data);
		}
		return bytes.toByteArray();
	}

	/**
	 * Runs the launcher with the given arguments and waits for it to exit
	 * 
	 * @return what it printed
	 */
	private String launch(String... args) throws Exception {
		// A ran.txt left by an earlier launch is removed, so assertCommandRan only sees this run.
		new File(folder.getRoot(), "ran.txt").delete();
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		// The classpath is only the location that App was loaded from.
		command[2] = classes().getPath();
		command[3] = App.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command)
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		assertTrue("launcher did not exit", process.waitFor(60, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes());
		// The output is the failure message, so a non-zero exit shows what the launcher printed.
		assertEquals(output, 0, process.exitValue());
		return output;
	}

	/**
	 * Asserts that the command ran, with @newPath replaced by the launcher's
	 * folder
	 */
	private void assertCommandRan() throws Exception {
		File ran = new File(folder.getRoot(), "ran.txt");
		// The loop waits up to 100 times 100 ms, 10 seconds in all, for ran.txt to get content, in
		// case the command finishes after the launcher exits.
		for (int i = 0; i < 100 && ran.length() == 0; i++)
			Thread.sleep(100);
		// The launcher's folder is the parent of the classes directory, with a trailing separator;
		// trim drops the newline that echo adds.
		assertEquals(classes().getParent() + File.separator,
				Files.readString(ran.toPath()).trim());
	}

	private static File classes() throws Exception {
		// Going through toURI turns escaped characters in the location URL, such as spaces, back
		// into a file path.
		return new File(App.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI());
	}

	private String installedVersion() throws IOException {
		try (JarFile jar = new JarFile(installed)) {
			return jar.getManifest().getMainAttributes()
					.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
	}

}
