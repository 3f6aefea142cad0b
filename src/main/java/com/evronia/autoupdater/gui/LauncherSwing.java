package com.evronia.autoupdater.gui;

import com.evronia.autoupdater.LauncherCore;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Although this class is a JFrame, the visible window is the separate frame field; this instance
 * only parents the error dialogs.
 */
@SuppressWarnings("serial")
public class LauncherSwing extends JFrame implements ILauncherGUI, ILauncherSwing {

    private JLabel statusLabel = new JLabel();
    private JProgressBar progressBar;    
    private JFrame frame;
    private ResourceBundle messages;
    
    /**
     * Default Constructor.
     */
    public LauncherSwing(){
    	//Use the default locale
    	ResourceBundle messages = ResourceBundle.getBundle("resources.MessagesBundle", Locale.getDefault());
    	
    	// Messages must be set before createAndShowGUI, which reads them for the title and label.
    	setMessages( messages );
    	
        createAndShowGUI();
    }
    
    /**
     * Constructor
     */
    public LauncherSwing(ResourceBundle messages){
    	setMessages( messages );
        createAndShowGUI();
    }

    private void createAndShowGUI() { //Create the GUI

        // Create and setup the window.
    	frame = new JFrame( getMessages().getString("title") );
    	
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE ); //For Swing
        frame.setSize( new Dimension( 400, 100) );
        frame.setPreferredSize( new Dimension( 400, 100) );        
        frame.setLocationRelativeTo( null ); //Center in screen
        ImageIcon ii = new ImageIcon(getResourceURL("imagens/ABSlogo.gif"));  
        frame.setIconImage( ii.getImage() ); // Set Icon image
        
        // Container to hold components
        JPanel contentPane = new JPanel();

        //Create Swing Components
        //First label
        statusLabel.setText( getMessages().getString("checking.new.version") );

        // Secound Progress Bar
        progressBar = new JProgressBar( 0 , 100 );
        progressBar.setValue( 0 );
        progressBar.setStringPainted( true );
        // Stays disabled until update sees DOWNLOADING.
        progressBar.setEnabled( false );

        //Add Components to the Panel
        contentPane.add( statusLabel , null );
        contentPane.add( progressBar , null );

        // Add the pane to the window.
        frame.setContentPane( contentPane );

        // Lay out the window; it stays hidden until a download starts.
        frame.pack();
        frame.setVisible( false );
    }

    /**
     * Look for a file in the current class loader.  Useful for finding 
     * resources in a packaged jar file.
     *
     * @param _path the path to the resource
     * @return  a URL instance pointing to the resource
    */
    public URL getResourceURL( String _path) {
        // Class-loader resource names use '/', so Windows-style separators are normalized first.
        _path = _path.replace("\\", "/");
        URL result;
        
        if( _path.contains("/") ){
            // Drops everything up to the first '/' and tries that first, so "imagens/ABSlogo.gif"
            // is looked up as "ABSlogo.gif". A path ending at its first '/' skips this step.
            String path2 = _path.substring( _path.indexOf("/") );
            if( path2.length() > 1 ){
                path2 = path2.substring(1);
                result = Thread.currentThread().getContextClassLoader().getResource( path2 );
        
                if( result != null )
                    return result;
            }
        }
    
        //if we got here, it didnt work
        result = Thread.currentThread().getContextClassLoader().getResource( _path );

        if( result != null )
            return result;

        //if we got here, it still didnt work
        try {
            // Then tries the path as a complete URL, then as a file: URL. Null is returned only if
            // both constructions throw.
            result = new URL( _path );
            if( result != null )
                return result;
        } catch( MalformedURLException e ){}
        
         
        //okay...no dice.  Lets try one last ditch effort
        try {
            result = new URL( "file:" + _path );
            if( result != null ){
                return result;
            }
        } catch( MalformedURLException e ){}
        
        //well, I tried...
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable o, Object arg) {
        LauncherCore launcherCore = (LauncherCore) o;
        // Default text for statuses that neither exit nor download.
        String text = getMessages().getString("checking.new.version");
        
        // Exits without ever showing the window.
        if ( launcherCore.getStatus() == LauncherCore.LauncherStatus.UP_TO_DATE ) {
            launcherCore.runCMD();
            System.exit( 0 );
        } else if (launcherCore.getStatus() == LauncherCore.LauncherStatus.DOWNLOADING) {
            frame.setVisible( true );
            progressBar.setEnabled( true );
            // Truncates the progress, e.g. 42.9 becomes 42; the bar's model clamps values to
            // 0–100.
            progressBar.setValue( (int) launcherCore.getProgress() );
            text = getMessages().getString("downloading.new.version");
        } else if (launcherCore.getStatus() == LauncherCore.LauncherStatus.COMPLETE) {
            launcherCore.runCMD();
            System.exit( 0 );
        } else if (launcherCore.getStatus() == LauncherCore.LauncherStatus.ERROR_CANNOT_CONNECT) {
            // Hidden first so only the modal dialog remains. The command runs after the user
            // dismisses it, then the JVM exits.
            frame.setVisible( false );
            String txt;
        	String msg = messages.getString("could.not.update.online");
        	
        	// The status name fills placeholder {0}; single quotes in the bundle text act as
        	// MessageFormat quoting.
        	txt = MessageFormat.format(msg, launcherCore.getStatus().toString());
        	
            JOptionPane.showMessageDialog(this, "<html>"+txt+"<br>" , "Error", JOptionPane.ERROR_MESSAGE );
        	launcherCore.runCMD();
            System.exit( 0 );
        } else if (launcherCore.getStatus() == LauncherCore.LauncherStatus.ERROR_CANNOT_FIND_FILE) {
            frame.setVisible( false );
            String txt;
        	// Same flow as the connection error, with the fatal message key.
        	String msg = messages.getString("could.not.update.online.fatal");
        	
        	txt = MessageFormat.format(msg, launcherCore.getStatus().toString());
        	
            JOptionPane.showMessageDialog(this, "<html>"+txt+"<br>" , "Error", JOptionPane.ERROR_MESSAGE );
        	launcherCore.runCMD();
            System.exit( 0 );
        } 
        
        // Reached only for statuses that did not exit, DOWNLOADING included.
        statusLabel.setText( text );
    }

	@Override
	public JLabel getStatusLabel() {
		return statusLabel;
	}

	@Override
	public JProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public JFrame getFrame() {
		return frame;
	}

	public ResourceBundle getMessages() {
		return messages;
	}

	public void setMessages(ResourceBundle messages) {
		this.messages = messages;
	}

}
