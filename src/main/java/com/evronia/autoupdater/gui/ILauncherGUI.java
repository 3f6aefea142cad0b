/*
 * Observer contract for launcher front ends that receive core updates, expose a status label and
 * accept a localized message bundle.
 */
package com.evronia.autoupdater.gui;

import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public interface ILauncherGUI extends Observer {
    public void update(Observable o, Object arg);
    public JLabel getStatusLabel();
    public void setMessages( ResourceBundle messages );
}
