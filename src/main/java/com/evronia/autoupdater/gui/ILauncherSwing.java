/*
 * Observer contract for Swing front ends, exposing the status label, progress bar and window they
 * show.
 */
package com.evronia.autoupdater.gui;

import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public interface ILauncherSwing extends Observer {
	public JLabel getStatusLabel();
	public JProgressBar getProgressBar();
	public JFrame getFrame();
}
