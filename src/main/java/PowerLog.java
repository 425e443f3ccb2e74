/*
 * Applet that shows a power event log fetched from /CPMAGENT/POW.CPM on the host of its document
 * base, and lets the user clear it. init builds hidden controls and sets the status to MSG_READ.
 * start then launches a thread whose run calls readData once: readData fills the text area from
 * lines up to an "EOF" marker and then posts a single space to INFORMATION.CPM. After that, run
 * either reveals the controls or switches the status to an error. m_paintMessage is the shared
 * state: the worker thread and the Clear Log handler set it, and paint draws the matching text.
 * Clear Log asks for confirmation through a modal DlgConfirm, sends "CLEAR", waits a second and
 * reloads the log.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

public class PowerLog extends Applet implements Runnable {
    private Thread poll;
    /**
     * Holds one of the MSG_ constants below; MSG_NONE draws nothing, and each other value draws
     * its own status line.
     */
    private int m_paintMessage;
    /**
     * Read once in init; layout and paint use these values, so later size changes are not
     * reflected.
     */
    private int appletW, appletH;
    ResourceBundle  rBundle;

// status values for the m_paintMessage member; 

    public static final int MSG_NONE = 0;	//  none yet
    public static final int MSG_READ = 1;	//  reading...
    public static final int MSG_READERR = 2;	//  read error
    public static final int MSG_SAVEERR = 3;	//  save (clear) error
    
// Application controls

    TextArea textAreaLog;
    Button bClearLog;
    Label labelLog;

//----------------------------------------------------------------------
// bClearLog_ActionPerformed --
//     Create and show confirmation dialog. If "yes" is pressed the log
//     will be cleared.
//----------------------------------------------------------------------

    void bClearLog_ActionPerformed(ActionEvent event) {
        // A Dialog needs a Frame owner, so this walks up the parent chain to the first Frame. If
        // none is found, a new Frame that is never shown serves as owner.
        Container       theFrame = this;
        String          dialogMess, title;
        
        do {
            theFrame = theFrame.getParent();
        }
        while (theFrame != null && !(theFrame instanceof Frame));
        if (theFrame == null)
            theFrame = new Frame ();

        try {
            dialogMess = rBundle.getString("dellog");
        }
        catch (Exception e) {
            dialogMess = "You have chosen to delete all of the entries from this log.";
        }
        try {
            title = rBundle.getString("powlogtitle");
        }
        catch (Exception e) {
            title = "ExampleCPM - Power Log";
        }
        (new DlgConfirm((Frame)theFrame, title, dialogMess, true)).setVisible(true);
        if (DlgConfirm.yesPushed) {
	    BufferedReader read_data = null;
	    try {
		URL send_url = new URL(getDocumentBase(), "/CPMAGENT/POW.CPM");
		URLConnection connection = send_url.openConnection();  
		
		connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		connection.setUseCaches(false);	
		connection.setDoOutput(true);
		DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
		
		// The request body is the single command line "CLEAR" followed by a newline.
		send_data.writeBytes("CLEAR\n");
		connection.connect();
		send_data.flush();
		send_data.close();
		connection.getInputStream().close();
		// Pauses before the log is fetched again, giving the server time to act on the command.
		Thread.sleep(1000);     // Wait 1 second
		
		URL recv_url = new URL(getDocumentBase(), "/CPMAGENT/POW.CPM");
		URLConnection connection2 = recv_url.openConnection();
		
		connection2.setUseCaches(false);
		connection2.setDoInput(true);
		read_data = new 
		    BufferedReader(new InputStreamReader(connection2.getInputStream()));
		// The first line is kept as is; if it is already the marker, the loop is skipped and the
		// text area shows that line.
		String inputLine = read_data.readLine();
		String bufferAccum = inputLine;
		int count = 0;
          
		// For lines "a", "b", "EOF" the buffer starts as "a", then "b" is appended (count 1), and
		// the marker is read but not appended (count 2), which ends the loop. At most 500 lines
		// after the first are read.
		while (!inputLine.trim().equals("EOF") && (count < 500)) {
		    inputLine = read_data.readLine();
		    if (!inputLine.trim().equals("EOF")) {
			bufferAccum = bufferAccum + "\n" + inputLine;
		    }
		    count++;
		}
		if (count == 500) {
		    String      jc_error;
		    
		    try {
			jc_error = rBundle.getString("jclonglog");
		    }
		    catch (Exception e) {
			jc_error = "Error: Log file is too long; truncating.";
		    }
		    System.err.println(jc_error);
		}
		textAreaLog.setText(bufferAccum);
		read_data.close();
	    }                
	    catch (Exception e) {
		String      jc_error;
                
		try {
		    jc_error = rBundle.getString("jclearerr");
		}
		catch (Exception e1) {
		    jc_error = "Error: Could not clear the log.";
		}
		System.err.println(jc_error);
		System.err.println(e.toString());
		closeReader(read_data);
		// Any failure in sending or re-reading hides the controls and makes paint show the
		// clear-error message instead.
		m_paintMessage = MSG_SAVEERR;
		showComponents(false);
		repaint();
	    }
	}
    }

//----------------------------------------------------------------------
// init --
//     Create the user interface. The controls stay hidden until the
//	   data has been read.
//----------------------------------------------------------------------

    public void init()
    {
        
        try {
            rBundle = ResourceBundle.getBundle("CpmResources");
        }
        catch (Exception e) {
            System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
        }
	setLayout(null);

        appletW = getSize().width;
        appletH = getSize().height;

	// The same colour is used for the applet and the Clear Log button.
	setBackground(Color.lightGray);
        textAreaLog = new TextArea("", 0, 0, TextArea.SCROLLBARS_BOTH);
	textAreaLog.setEditable(false);
	// The text area is 80% of the width at 10% from the left, starting 26 px below the label's
	// top. A 400x300 applet gives x 40, y 18 + 26 = 44, width 320 and height 210.
	textAreaLog.setBounds((int)(appletW*0.1),
                              (int)(appletH*0.06)+26,
                              (int)(appletW*0.8),
                              (int)(appletH*0.7000000000000001));
	add(textAreaLog);
	textAreaLog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

	bClearLog=new Button();
        String      cLabel;
        
        try {
            cLabel = rBundle.getString("clearlog");
        }
        catch (Exception e) {
            cLabel = "Clear Log";
        }
        
	bClearLog.setLabel(cLabel);
	// The button is 80 wide, so appletW/2 - 40 centres it; it sits at 88% of the height, 264 for a
	// 300-high applet.
	bClearLog.setBounds(appletW/2 - 40, (int)(appletH*0.88), 80, 28);
	bClearLog.setBackground(Color.lightGray);
	add(bClearLog);
        
        try {
            cLabel = rBundle.getString("PEL");
        }
        catch (Exception e) {
            cLabel = "Power Event Log";
        }
        
	labelLog=new Label(cLabel, Label.CENTER);
	// The 250-wide label is centred the same way, at 6% of the height.
	labelLog.setBounds(appletW/2 - 125, (int)(appletH*0.06), 250, 26);
	add(labelLog);

    	SymAction lSymAction = new SymAction();
    	bClearLog.addActionListener(lSymAction);
        
        // The controls stay hidden and paint shows the reading message until run finishes
        // readData.
        m_paintMessage = MSG_READ;
        showComponents(false);
    }

//----------------------------------------------------------------------
// paint --
//		Just paint message string depending on status
//----------------------------------------------------------------------

    public void paint(Graphics g) {
        String msg = "";
        boolean dopaint = false;
        
        // A one-pixel border is drawn on every paint, whatever the status.
        g.drawRect(0,0, appletW-1, appletH-1);

        switch (m_paintMessage) {
            case MSG_NONE:
                dopaint = false;
                break;
            case MSG_READ:
                try {
                    msg = rBundle.getString("readmsg");
                }
                catch (Exception e) {
                    msg = "Reading Information, please wait...";
                }
                dopaint = true;
                break;
            case MSG_READERR:
                dopaint = true;
                try {
                    msg = rBundle.getString("readerr");
                }
                catch (Exception e) {
                    msg = "Error: Could not read data.";
                }
                break;

            case MSG_SAVEERR:
                try {
                    msg = rBundle.getString("clearerr");
                }
                catch (Exception e) {
                    msg = "Error: Could not clear the log.";
                }
                dopaint = true;
        }
        
        if (dopaint) {
            Font        oldFont = g.getFont(), newFont;
        
            // The message uses the current font family in bold 14, drawn a tenth from the left at
            // mid height; the old font is restored afterwards so later drawing with g is
            // unaffected.
            newFont = new Font(oldFont.getName(), Font.BOLD, 14);

            g.setFont(newFont);
            g.drawString(msg, appletW/10, appletH/2);
            g.setFont(oldFont);
        }
    }
    // Closes a log reader that an error left open; null when the error came before it was opened.
    static void closeReader(BufferedReader read_data)
    {
	try {
	    if (read_data != null)
		read_data.close();
	}
	catch (Exception e) {
	}
    }
//----------------------------------------------------------------------
// readData --
//      Read the power log into the text area, then post to
//      INFORMATION.CPM.
//----------------------------------------------------------------------

    public boolean readData()
    {
	// ret becomes true only after the log has been read and displayed; a failed INFORMATION.CPM
	// post later does not change it.
	boolean ret = false;
	BufferedReader read_data = null;
        
	try {
	    URL recv_url = new URL(getDocumentBase(), 
                                   "/CPMAGENT/POW.CPM");
	    URLConnection connection = recv_url.openConnection();
	    
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    connection.setUseCaches(false);
	    
	    read_data = new 
		    BufferedReader(new InputStreamReader(connection.getInputStream()));
	    connection.connect();
	    String inputLine = read_data.readLine();
	    String bufferAccum = inputLine;
	    int count = 0;
		
	    // The loop runs the same way as in the clear handler: the marker ends it and is never
	    // appended, and count limits it to 500 further lines.
	    while (!inputLine.trim().equals("EOF") && (count < 500)) {
	        inputLine = read_data.readLine();
		if (!inputLine.trim().equals("EOF")) {
		    bufferAccum = bufferAccum + "\n" + inputLine;
		}
		count++;
            }
	    if (count == 500) {
		String          jc_error;
		
		try {
		    jc_error = rBundle.getString("jclonglog");
		}
		catch (Exception e) {
		    jc_error = "Error: Log file is too long; truncating.";
		}
		System.err.println(jc_error);
	    }
	    textAreaLog.setText(bufferAccum);
	    read_data.close();
	    ret = true;
	} 
	catch (Exception e) {
	    System.err.println(e.toString());
	    closeReader(read_data);
	    // A read failure returns at once, so the INFORMATION.CPM post is skipped and run shows the
	    // read error.
	    return (false);
        }
	
	try {
	    URL send_url = new URL(getDocumentBase(), "/CPMAGENT/INFORMATION.CPM");
	    URLConnection connection = send_url.openConnection();

	    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
	    connection.setUseCaches(false);
	    connection.setDoOutput(true);
	    DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
	    
	    // The post carries only a single space as its body.
	    send_data.writeBytes(" ");
	    connection.connect();
	    send_data.flush();
	    send_data.close();
	    connection.getInputStream().close();
	}
	catch (Exception e) {
	    String      jc_error;
	    
	    // When the post fails the log stays visible, but Clear Log is disabled.
	    bClearLog.setEnabled(false);
	    try {
		jc_error = rBundle.getString("jcsaveerrmsg");
	    }
	    catch (Exception e1) {
		jc_error = "An error occured while saving the data. \n";
	    }
	    
	    System.err.println(jc_error);
	    System.err.println(e.toString());
	}
	return(ret);
    }

//----------------------------------------------------------------------
// run --
//      Read data and if successful display controls and hide status msg
//      otherwise just change status msg
//----------------------------------------------------------------------
    
    public void run() 
    {
	// run executes once per thread and then ends; the outcome of readData decides whether the
	// controls appear or the read error is painted.
	if (readData()) {
	    m_paintMessage = MSG_NONE;
            repaint();
	    showComponents(true);
	}
	else {
	    m_paintMessage = MSG_READERR;
            repaint();
	}
    }

//----------------------------------------------------------------------
// showComponents --
//		Just toggle the visible property of the 3 UI components
//----------------------------------------------------------------------

    public void showComponents(boolean visible) {
        textAreaLog.setVisible(visible);
        bClearLog.setVisible(visible);
        labelLog.setVisible(visible);
    }

//----------------------------------------------------------------------
// start --
//      start retrieving the CPM data
//----------------------------------------------------------------------

    public void start() {
        // The null check allows one worker at a time; since stop clears poll, a later start
        // launches a new thread and reads the log again.
        if(poll == null) {
            poll = new Thread(this);
            poll.start();	//Causes run() to be called
        }
    }

//----------------------------------------------------------------------
// stop --
//      stop retrieving the CPM data
//----------------------------------------------------------------------

    public void stop() {
        if (poll != null) {
            // Ends the worker and clears the reference so that the next start begins afresh.
            poll.stop();
            poll = null;
        }
    }

    class SymAction implements ActionListener {
        /**
         * The clear handler, including its modal dialog, sleep and network calls, runs on the
         * event thread that delivered the click.
         */
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == bClearLog)
                bClearLog_ActionPerformed(event);
        }
    }
}
