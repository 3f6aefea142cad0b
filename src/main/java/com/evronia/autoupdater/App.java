/*
 * Checks for and downloads a newer version of the program, wiring a LauncherCore to a Swing or
 * console observer that displays progress and errors. With no arguments it builds a localized
 * Swing window, starts the check and, if the status afterwards is an error, shows a dialog, runs
 * the configured command and exits. With arguments it only picks the interface and starts the
 * check.
 */
package com.evronia.autoupdater;

import com.evronia.autoupdater.LauncherCore.LauncherStatus;
import com.evronia.autoupdater.gui.ILauncherGUI;
import com.evronia.autoupdater.gui.ILauncherSwing;
import com.evronia.autoupdater.gui.LauncherConsole;
import com.evronia.autoupdater.gui.LauncherSwing;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class App {

	public static void main(String[] args) {

		// Any argument at all takes this path, which chooses the interface via isGUI and never
		// inspects the resulting status.
		if (args.length > 0) {
			startWithArguments(args);
			return;
		}

		// Default locale, will be choose automatically according to installed
		// locales at runtime
		Locale locale = Locale.getDefault();
		ResourceBundle messages;

		messages = ResourceBundle.getBundle("resources.MessagesBundle", locale);
		ILauncherGUI gui = new LauncherSwing(messages);

		LauncherCore core = new LauncherCore();
		core.setMessages(messages);
		core.addObserver(gui);
		core.download();

		// download returns as soon as the background thread starts, so the status here is
		// DOWNLOADING while the transfer continues, UP_TO_DATE, or an error status set by the
		// core's error handling.
		LauncherStatus status = core.getStatus();

		System.out.println("Status: " + status);

		if (LauncherStatus.UP_TO_DATE != status
				&& LauncherStatus.DOWNLOADING != status
				&& LauncherStatus.COMPLETE != status) {

			// Fatal means the core hit a content problem, such as a missing remote file or a
			// non-2xx reply; communication problems take the else branch.
			if (core.isFatalError()) {

				((ILauncherSwing) gui).getFrame().setVisible(false);
				String msg = messages.getString("could.not.update.online.fatal");
				String txt = MessageFormat.format(msg, status.toString());
				JOptionPane.showMessageDialog((Component) gui, "<html>" + txt
						+ "<br>", "Error", JOptionPane.ERROR_MESSAGE);
				// runCMD ends the JVM itself after starting the command, so the exit below runs
				// only if runCMD returns after catching an exception.
				core.runCMD();
				System.exit(0);

			} else {

				((ILauncherSwing) gui).getFrame().setVisible(false);
				String txt = messages.getString("could.not.update.online");
				gui.getStatusLabel().setText(txt);

				JOptionPane.showMessageDialog((Component) gui,
						messages.getString("could.not.update.online"), "Error",
						JOptionPane.ERROR_MESSAGE);
				core.runCMD();
				System.exit(0);
			}

		}

	}

	public static void startWithArguments(String[] args) {

		System.out.println("Start");

		ILauncherGUI launcher = null;

		if (App.isGUI(args)) {
			launcher = new LauncherSwing();
		} else {
			launcher = new LauncherConsole();
		}

		LauncherCore core = new LauncherCore();
		core.setMessages(ResourceBundle.getBundle("resources.MessagesBundle",
				Locale.getDefault()));
		core.addObserver(launcher);
		core.download();
	}

	/**
	 * Choose the interface according to the parameter
	 * 
	 * @param args
	 *            arguments for choosing interface
	 * @return true for graphic interface and false for console interface
	 */
	public static boolean isGUI(String[] args) {
		// True only when the first argument is exactly "-gui"; "-GUI", or "-gui" given as the
		// second argument, yields the console.
		if (args.length > 0) {
			if (args[0].equals("-gui"))
				return true;
		}
		return false;
	}

}
