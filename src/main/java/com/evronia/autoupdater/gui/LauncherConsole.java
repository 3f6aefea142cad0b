/*
 * Reports launcher progress on standard output. The constructor loads the default-locale message
 * bundle and prints the checking message. After that, each notification from the observed core
 * prints download progress in 10% steps, or prints the final status, runs the command and exits,
 * or prints the error.
 */
package com.evronia.autoupdater.gui;

import com.evronia.autoupdater.LauncherCore;
import com.evronia.autoupdater.LauncherCore.LauncherStatus;

import java.util.Locale;
import java.util.Observable;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class LauncherConsole implements ILauncherGUI {
	/**
	 * Last percentage printed. Since it starts at 0, a 0% progress is never printed.
	 */
	private int prevPercent = 0;
	private ResourceBundle messages;
	
	/**
	 * Default Constructor.
	 */
	public LauncherConsole(){
		messages = ResourceBundle.getBundle("resources.MessagesBundle", Locale.getDefault());
		System.out.println( getMessages().getString("checking.new.version") );
	}

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update( Observable o , Object arg ) {
        LauncherCore core = (LauncherCore) o;
        
        
        if( core.getStatus() == LauncherStatus.DOWNLOADING ) {
    		// Prints only multiples of ten that differ from the last one printed. Repeated
    		// notifications at 30.4 (cast to 30) print "30%" once, and 35 prints nothing.
    		if( ((int)core.getProgress())%10==0 && prevPercent != (int)core.getProgress() ){
    			prevPercent = (int)core.getProgress();
    			System.out.println( prevPercent + "%");
    		}
        }
        else if( core.getStatus() == LauncherStatus.COMPLETE || core.getStatus() == LauncherStatus.UP_TO_DATE ) {
        	if( core.getStatus() == LauncherStatus.UP_TO_DATE )
        		System.out.println( getMessages().getString( "up.to.date") );
        	else
        		System.out.println( getMessages().getString( "complete" ) );
            core.runCMD();
            // Ends the process once runCMD returns, so no later notification is handled.
            System.exit( 0 );
        }
        else if( core.getStatus() == LauncherStatus.ERROR_CANNOT_FIND_FILE ){
            System.out.println( core.getError() );
            // Unlike the completion branch, this one runs the command without exiting.
            core.runCMD();
        }
        
    }

	@Override
	public JLabel getStatusLabel() {
		// Console mode has no Swing label, so callers get null.
		return null;
	}

	/**
	 * The given bundle is ignored, and the one loaded in the constructor stays in use.
	 */
	@Override
	public void setMessages(ResourceBundle messages) {}

	public ResourceBundle getMessages() {
		return messages;
	}
    
}
