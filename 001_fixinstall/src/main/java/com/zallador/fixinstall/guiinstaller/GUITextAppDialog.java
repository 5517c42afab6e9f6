/*
 * A modal dialog, owned by an update manager window, that shows read-only wrapped text with a
 * single OK button. Closing the window or pressing OK disposes it. When the window opens during a
 * silent install, OK is clicked automatically, so no user has to answer it. Callers set the
 * content through setText, which also fixes the size and queues a repaint.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.framework.IFixDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/***
 * This class raises text dialogs in the WmFixinstall application
 * 
 */
public class GUITextAppDialog
        extends JDialog
{
	private static final long serialVersionUID = 1L;
	IFixDialog appDialog = null;
    UpdateManagerAbstractClass parentUpdateManager = null;
    
    /***
     * Create a new GUI text dialog
     * @param parent - parent update manager
     * @param appDialog
     */
    
    public GUITextAppDialog(UpdateManagerAbstractClass parent, IFixDialog appDialog)
    {
        super(parent, true);
        this.appDialog = appDialog;
        this.parentUpdateManager = parent;
        // This call must run before the listeners below, because it creates buttonOK.
        this.initComponents();
        this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				GUITextAppDialog.this.dispose();
			}
		});
        
        // OK only disposes the dialog; no choice is returned to its caller.
        this.buttonOK.addActionListener(event -> GUITextAppDialog.this.dispose());
        
        this.addWindowListener(new WindowAdapter()
      	{
      		public void windowOpened(WindowEvent event)
      		{
      			if(event.getID() == WindowEvent.WINDOW_OPENED)
      				onWindowOpen();
      		}	
      	});
    }
    
    /***
     *  Closes the dialog automatically when it is raised during silent install.
     *  The click is queued on the event dispatch thread.
     */
    
	private void onWindowOpen() {
		// Relies on the parent passed to the constructor; a null parent fails here when the window
		// opens.
		final UpdateManagerAbstractClass uiManager = parentUpdateManager;
		if(uiManager.getFixApplication().isSilentInstall()) {
			
			// The click is queued so it runs after the open event finishes. It fires the OK
			// listener, which disposes the dialog and lets a blocked modal caller continue.
			SwingUtilities.invokeLater(() -> {
				buttonOK.doClick();				
			});
			}
	}
	
	


	private javax.swing.JButton     buttonOK;
    private javax.swing.JTextArea   textArea;

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {

        
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        buttonOK = new javax.swing.JButton();


        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Title");
        setName("Form");

        jScrollPane1.setName("jScrollPane1");

        // The text area starts transparent at 20 columns by 5 rows; setText makes it opaque.
        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setRows(5);
        textArea.setName("textArea");
        textArea.setOpaque(false);
        
        jScrollPane1.setViewportView(textArea);

        buttonOK.setText("OK");
        buttonOK.setName("buttonOK");
      
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text area stretches from 492 pixels wide. OK sits at the trailing side with a fixed
        // 218-pixel gap after it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonOK)
                .addGap(218, 218, 218))
        );
        // The text area is fixed at 196 pixels high; only the button row can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 196, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonOK, javax.swing.GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE))
        );

        pack();
    }

    /***
     * set the text for the text dialog
     * @param text for the dialog, title the title of the dialog
     */
    
    public void setText(String text, String title)
    {
    	textArea.setLineWrap(true);
    	textArea.setWrapStyleWord(true);
        textArea.setOpaque(true);
        // Once text is set, the user can no longer resize the dialog.
        this.setResizable(false);
        textArea.setText(text);
        // Moves the caret back to the start so long text is shown from its top. An 11-character
        // text is reset this way; a 10-character one is not.
        if (textArea.getText() != null && textArea.getText().length() > 10)
        {
        	textArea.setCaretPosition(0);
        }
        this.setTitle(title);
        
        // Queued onto the event dispatch thread to lay out and redraw after the new text and
        // title.
        SwingUtilities.invokeLater(new Runnable() {
   	    	
   	    	
   	         public void run() {
   	        	 invalidate();
   	        	 repaint();
   	         }
   	    });
    }
    
}
