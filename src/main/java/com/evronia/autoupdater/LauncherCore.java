/*
 * Compares the installed version with the remote one and, when a newer one exists, downloads it on
 * a background thread, reporting each step to observers through Observable. The current file is
 * renamed to an "Old" copy before the download and renamed back if the download fails, so a
 * working copy survives. Errors are split into communication problems (non-fatal) and content
 * problems (fatal), which the caller reads through getStatus and isFatalError. runCMD then
 * launches the configured command from the folder the code was loaded from. setMessages must be
 * called before download, since every error path reads the bundle.
 */
package com.evronia.autoupdater;

import com.evronia.autoupdater.utils.VersionManager;
import com.evronia.monitor.uteis.FileUtils;
import com.evronia.monitor.uteis.SettingsReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;

public class LauncherCore extends Observable implements Runnable {

	public static enum LauncherStatus {
		UP_TO_DATE, DOWNLOADING, COMPLETE, ERROR_CANNOT_FIND_FILE, ERROR_CANNOT_CONNECT
	};

	public static enum ProblemType {
		COMMUNICATION, CONTENT
	}

	/**
	 * Both values come from the shared settings when the instance is built, so the settings must
	 * be readable before construction.
	 */
	private String urlFile = SettingsReader.getInstance().getRemoteFile();

	private String runCommand = SettingsReader.getInstance().getRunCommand();

	private boolean fatalError = false;
	private String error = "";

	/** Total file size in bytes */
	private int fileSize = 0;
	/** Total downloaded data in bytes */
	private int downloadedSize = 0;
	private final int MAX_BUFFER_SIZE = 1024;
	private LauncherStatus status;
	private VersionManager versionManager = new VersionManager();

	private ResourceBundle messages;

	/**
	 * Verify the online version and download a new version if available
	 */
	public void download() {
		try {
			// A newer version starts run on a separate thread, so download returns while the
			// transfer is still under way.
			if (versionManager.isNewVerAvailable()) {
				setStatus(LauncherStatus.DOWNLOADING);
				Thread thread = new Thread(this);
				thread.start();
			} else {
				setStatus(LauncherStatus.UP_TO_DATE);
				stateChanged();
			}
		} catch (FileNotFoundException ex) {
			setStatus(LauncherStatus.ERROR_CANNOT_FIND_FILE);
			error(messages.getString("cannot.retrieve.remote.version"),
					ProblemType.CONTENT);
		} catch (IOException ex) {
			setStatus(LauncherStatus.ERROR_CANNOT_CONNECT);
			error(messages.getString("server.did.not.respond"),
					ProblemType.COMMUNICATION);
		}

	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		InputStream is = null;
		RandomAccessFile randomAccessFile = null;
		File newJarFile = null;
		File oldJarFile = null;
		setStatus(LauncherStatus.DOWNLOADING);

		try {
			URL url = new URL(urlFile);

			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.connect();
			// Integer division keeps only the hundreds digit, so any 2xx passes; a 404 gives 4 and
			// throws ConnectException. That exception is an IOException, so the IOException
			// handler reports it as a fatal content problem, and since oldJarFile is still null,
			// nothing is restored.
			if (connection.getResponseCode() / 100 != 2) {

				System.out.println("ResponseCode: "
						+ connection.getResponseCode() / 100);
				throw new ConnectException();
			}

			// HttpURLConnection gives -1 when the length is unknown; getProgress and the checks
			// below depend on that.
			fileSize = connection.getContentLength();

			/*
			 * Rename the old file before downloading the new one; it is
			 * deleted once the download has finished, and put back if it fails
			 */
			final String fileName = FileUtils.getFileName(url);
			newJarFile = new File(fileName);
			oldJarFile = new File("Old" + fileName);

			// If the rename fails, the download is abandoned before the current file is touched.
			if (newJarFile.renameTo(oldJarFile)) {
				newJarFile.delete();
			} else {
				error(messages.getString("cannot.remove.old.file"),
						ProblemType.COMMUNICATION);
				return;
			}

			is = connection.getInputStream();

			randomAccessFile = new RandomAccessFile(
					FileUtils.getFileName(url), "rw");
			randomAccessFile.seek(0);

			int chunkSize;
			// The loop also stops if the status stops being DOWNLOADING, for example after
			// setStatus is called with another value.
			while (status == LauncherStatus.DOWNLOADING) {

				byte[] buffer;
				// When the length is unknown (-1), downloaded >= fileSize holds, so full 1024-byte
				// buffers are used. Otherwise the last read is trimmed: with fileSize 2500 and
				// 2048 done, the buffer is 452 bytes.
				if (fileSize - downloadedSize > MAX_BUFFER_SIZE
						|| downloadedSize >= fileSize) {
					buffer = new byte[MAX_BUFFER_SIZE];
				} else {
					buffer = new byte[fileSize - downloadedSize];
				}

				chunkSize = is.read(buffer);

				if (chunkSize == -1) {
					break;
				}

				randomAccessFile.write(buffer, 0, chunkSize);
				downloadedSize += chunkSize;
				stateChanged();
			}
			// Catches a stream that ends early; with an unknown length (-1), this never trips.
			if (downloadedSize < fileSize) {
				throw new EOFException();
			}

			randomAccessFile.close();
			/* Delete old file if we loaded new one */
			oldJarFile.delete();

			if (status == LauncherStatus.DOWNLOADING) {
				setStatus(LauncherStatus.COMPLETE);
				stateChanged();
			}
		} catch (MalformedURLException e) {
			error(messages.getString("wrong.settings"),
					ProblemType.COMMUNICATION);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// Every handler after the URL check restores the old file, because by then the rename
			// may already have happened.
			restoreOldJar(randomAccessFile, newJarFile, oldJarFile);
			error(String.format(messages.getString("update.file.not.found"),
					urlFile), ProblemType.CONTENT);
			e.printStackTrace();
		} catch (IOException e) {
			restoreOldJar(randomAccessFile, newJarFile, oldJarFile);
			error(messages.getString("cannot.retrieve.remote.version"),
					ProblemType.CONTENT);
			e.printStackTrace();
		} catch (Throwable e) {
			restoreOldJar(randomAccessFile, newJarFile, oldJarFile);
			error(messages.getString("server.did.not.respond"),
					ProblemType.COMMUNICATION);
			e.printStackTrace();
		} finally {
			if (randomAccessFile != null) {
				try {
					// Closing a second time after restoreOldJar has closed the file is harmless
					// for RandomAccessFile.
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * 
	 * Run new version if is installed
	 */
	public void runCMD() {

		int exitCode = 0;

		try {
			String newPath = null;
			String path = null;

			try {
				// The path of the loader's own class is tried first; if it has no code source,
				// getPath returns null and the path of LauncherCore's own code source is used.
				Class cls = Class.forName("com.evronia.autoupdater.LauncherCore");
				ClassLoader cLoader = cls.getClassLoader();

				if (cLoader == null) {
					System.out
							.println("The default system class was used.");
				} else {
					Class loaderClass = cLoader.getClass();
					path = getPath(loaderClass);
				}

				if (path == null) {
					path = getPath(cls);
				}

				System.out.println("file path is : " + path);

				int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
				// Keeps the folder with its trailing separator, e.g. "/opt/app/updater.jar" gives
				// "/opt/app/".
				newPath = path.substring(0, lastSeparatorIndex + 1);
				System.out.println("folder path : " + newPath);

				// The setting is a comma-separated argument list; any "@newPath" in an argument is
				// replaced by the folder, so "java,-jar,@newPathclient.jar" becomes java -jar
				// /opt/app/client.jar.
				String[] command = runCommand.split(",");

				for (int i = 0; i < command.length; i++) {
					String str = command[i];
					if (str.contains("@newPath")) {
						command[i] = str.replace("@newPath", newPath);
					}
				}

				ProcessBuilder pb = new ProcessBuilder(command);
				// The started process is not waited for; the JVM exits right away with status 0.
				pb.start();
				System.out.println("LauncherCore exiting with exitCode = "
						+ exitCode);
				System.exit(0);

			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Find the path of the code source the given class was loaded from
	 * 
	 * @param cl
	 *            class whose code source location is looked up
	 * @return the path, or null if it cannot be determined
	 */
	private String getPath(Class cl) {
		String path = null;
		try {
			// Each link of the chain is checked, and null is returned if any of them is missing.
			if (cl.getProtectionDomain().getCodeSource() != null) {

				if (cl.getProtectionDomain().getCodeSource().getLocation() != null) {

					if (cl.getProtectionDomain().getCodeSource().getLocation()
							.toURI() != null) {
						File f;
						// getSchemeSpecificPart decodes percent escapes, so a folder shown as %20
						// in the URL becomes a real space.
						f = new File(cl.getProtectionDomain().getCodeSource()
								.getLocation().toURI().getSchemeSpecificPart());
						path = f.getPath();
						System.out.println("path: " + path);
						System.out.println("abs: " + f.getAbsolutePath());
						System.out.println("can: " + f.getCanonicalPath());
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;

	}

	/**
	 * Put the old jar back in place of an unfinished download
	 */
	private void restoreOldJar(RandomAccessFile randomAccessFile,
			File newJarFile, File oldJarFile) {
		// A null old file means the failure came before the rename, so there is nothing to put
		// back.
		if (oldJarFile == null) {
			return;
		}
		if (randomAccessFile != null)
			try {
				// The partial download is closed before it is deleted, so the open handle no
				// longer holds it.
				randomAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		newJarFile.delete();
		oldJarFile.renameTo(newJarFile);
	}

	private void error(String err, ProblemType problemType) {
		// The status set here replaces whatever the caller set just before, and observers are
		// notified with the final values.
		if (ProblemType.COMMUNICATION.equals(problemType)) {
			setStatus(LauncherStatus.ERROR_CANNOT_CONNECT);
			setFatalError(false);
		} else if (ProblemType.CONTENT.equals(problemType)) {
			setStatus(LauncherStatus.ERROR_CANNOT_FIND_FILE);
			setFatalError(true);
		}
		setError(err);
		stateChanged();
	}

	public float getProgress() {
		// Covers an unknown length; e.g. 512 of 2048 bytes gives 25.0.
		if (fileSize < 0) {
			return 0;
		}
		return ((float) downloadedSize / fileSize) * 100;
	}

	public int getFileSize() {
		return fileSize;
	}

	public LauncherStatus getStatus() {
		return status;
	}

	public void setStatus(LauncherStatus status) {
		this.status = status;
	}

	private void stateChanged() {
		// notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers();
	}

	public String getError() {
		return error;
	}

	private void setError(String error) {
		this.error = error;
	}

	public boolean isFatalError() {
		return fatalError;
	}

	public void setFatalError(boolean fatalError) {
		this.fatalError = fatalError;
	}

	public ResourceBundle getMessages() {
		return messages;
	}

	public void setMessages(ResourceBundle messages) {
		this.messages = messages;
	}

}
