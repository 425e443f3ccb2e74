/*
 * Shows a Yes/No confirmation dialog with a caller-supplied message and a fixed "are you sure"
 * line, and records the answer in the static field yesPushed. The caller builds the dialog modal
 * and calls setVisible(true), which blocks until a button or the window close hides it, and then
 * reads DlgConfirm.yesPushed. Button labels, the second line and the default title come from the
 * CpmResources bundle, with English text when a lookup fails. setVisible centres the dialog on its
 * parent, and addNotify shifts the absolutely placed controls by the window insets once.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

public class DlgConfirm extends Dialog {
    /**
     * The two-argument constructor builds every control and sets the bundle's default title, so
     * this constructor can replace that title and fill in the message label.
     */
    public DlgConfirm(Frame parent, String title, String confirmMessage, boolean modal) {
        this(parent, modal);
        setTitle(title);
        labelConfirmMessage.setText(confirmMessage);
    }
    public DlgConfirm(Frame parent, boolean modal) {
        super(parent, modal);
        String  text;
        
        try {
            // If the lookup fails, rBundle stays null, so each later getString throws and its
            // catch supplies the English text.
            rBundle = ResourceBundle.getBundle("CpmResources");
        }
        catch (Exception e) {
            System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
        }

    //{{INIT_CONTROLS
        setLayout(null);
        setBackground(Color.lightGray);
        // These are client-area sizes; addNotify later grows the window by its insets so the
        // controls keep this space.
        setSize(378,137);
        setVisible(false);
        try {
            text = rBundle.getString("yes");
        }
        catch (Exception e) {
            text = "Yes";
        }
        bYes.setLabel(text);
        add(bYes);
        bYes.setBackground(Color.lightGray);
        bYes.setBounds(109,96,70,28);
        try {
            text = rBundle.getString("no");
        }
        catch (Exception e) {
            text = "No";
        }
        bNo.setLabel(text);
        add(bNo);
        bNo.setBackground(Color.lightGray);
        bNo.setBounds(197,96,68,28);
        add(labelConfirmMessage);
        labelConfirmMessage.setBounds(16,24,354,24);
        try {
            text = rBundle.getString("rushure");
        }
        catch (Exception e) {
            text = "Are you sure you want to do this ?";
        }
        labelAreUSure.setText(text);
        add(labelAreUSure);
        labelAreUSure.setBounds(84,48,221,26);
        try {
            text = rBundle.getString("cpm");
        }
        catch (Exception e) {
            text = "Example Power Management";
        }
        setTitle(text);
    //}}

    //{{REGISTER_LISTENERS
        SymWindow aSymWindow = new SymWindow(this);
        this.addWindowListener(aSymWindow);  
        SymAction lSymAction = new SymAction();
        bYes.addActionListener(lSymAction);
        bNo.addActionListener(lSymAction);
    //}}
    }

    /**
     * Insets are only known once the peer exists, so the size is taken before super.addNotify and
     * widened afterwards. For example, insets of left 4 and top 23 move bYes from (109,96) to
     * (113,119). fComponentsAdjusted makes the shift happen once even if addNotify runs again.
     */
    public void addNotify()
    {
    // Record the size of the window prior to calling parents addNotify.
	Dimension d = getSize();
	super.addNotify();
	if (fComponentsAdjusted)
	    return;
    // Adjust components according to the insets
	setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
	Component components[] = getComponents();
	for (int i = 0; i < components.length; i++)
	{
	    Point p = components[i].getLocation();
	    p.translate(insets().left, insets().top);
	    components[i].setLocation(p);
	}
    // Used for addNotify check
	fComponentsAdjusted = true;
    }

    /**
     * Centres on the owning Frame: a parent at x 100 that is 800 wide and this 378-wide dialog
     * give x = 100 + (800 - 378) / 2 = 311.
     */
    public void setVisible(boolean b) {
        if (b) {
            Rectangle bounds = getParent().getBounds();
            Rectangle abounds = getBounds();

            setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
                        bounds.y + (bounds.height - abounds.height)/2);
        }
        super.setVisible(b);
    }

	/**
	 * The field is static, so one answer is shared by all instances, and a caller reads it through
	 * the class after the modal call returns. Closing the window counts as No.
	 */
	static boolean yesPushed; 
    ResourceBundle  rBundle;

	boolean fComponentsAdjusted = false;

	Button bYes=new Button();
	Button bNo=new Button();
	Label labelConfirmMessage=new Label();
	Label labelAreUSure=new Label();
    
	void DlgConfirm_WindowClosing(WindowEvent event)
	{
		yesPushed = false;
		setVisible(false);
	}
    
	static class SymWindow extends WindowAdapter
	{
		private DlgConfirm adaptee;
		SymWindow(DlgConfirm adaptee)
		{
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == adaptee ) 
				adaptee.DlgConfirm_WindowClosing(event);
		}
	}
        class SymAction implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                Object object = event.getSource();
                if ( object == bYes ) 
                    bYes_ActionPerformed(event);
                else
                    if ( object == bNo ) 
                        bNo_ActionPerformed(event);
                // Runs after either button, so any click ends the modal wait in the caller's
                // setVisible(true).
                setVisible(false);
            }
        }
	void bNo_ActionPerformed(ActionEvent event) {
		yesPushed = false;
	}
	void bYes_ActionPerformed(ActionEvent event) {
		yesPushed = true;
	}
 }
