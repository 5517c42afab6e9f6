/*
 * Shows a wizard page that asks whether fix installation may use sudo and collects the sudo
 * password. When Next is pressed, the page checks the choice and the password, then tests the
 * password by running a harmless command through sudo. A valid password is stored in the
 * application context as a SudoPasswordPanel. The page then starts a background worker that
 * processes the fix tree behind a progress dialog, and moves to a FinishPage on success. In silent
 * installs the page clicks Next by itself when its window opens. A file-system tree model and its
 * node type are nested here as well.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.core.panels.SudoPasswordPanel;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.eclipse.core.runtime.IStatus;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Top-level window of the wizard. It inherits back-button handling, revert processing, dialog
 * helpers and frame bookkeeping from RevertAbstractPage.
 */
public class SudoPage extends RevertAbstractPage {
	private static final long serialVersionUID = 1L;
	
	private JButton backButton;
    private JButton finishButton;
    private JButton nextButton;
    private JLabel lblSagLogo;
    private JSeparator jSeparator1;
    private JLabel logMessage;
    private JLabel sudoLabel;
    private JRadioButton buttonUse;
    /**
     * Source of the sudo password. It is read as a char array both during validation and when the
     * SudoPasswordPanel is built.
     */
    private JPasswordField passwordField;
    private JRadioButton buttonRejected;
    /**
     * Reused reference. It first holds the radio-button-plus-password row, and is later reassigned
     * to the right-aligned row of navigation buttons.
     */
    private JPanel pnlBottomButtons;
    /**
     * Makes the two radio buttons mutually exclusive. Because buttonUse starts selected, exactly
     * one option is always selected.
     */
    private ButtonGroup group;
    private JLabel infoLabel;
    private JLabel useInfoLabel;
    private JLabel rejectInfoLabel;
    

    /** Creates the sudo page. */
    public SudoPage(IFixApplication application) {
        // The super constructor must run first so that application and logger are available.
        // initComponents then builds the whole UI before the window is brought to the front.
        super(application);
        initComponents();
        toFront();
    }

    /**
     * Field initializers run after the super constructor and before the constructor body, so this
     * map exists before initComponents runs. initComponents declares a local variable with the
     * same name, which shadows this field. As a result, all texts, fonts and icons in the layout
     * come from the ViewInstalledFixesPage resources.
     */
    ResourceMap resourceMap = Application.getInstance(UpdateManagerApplication.class).getContext()
            .getResourceMap(FixesDisplayPage.class);

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @Override
    @SuppressWarnings("unchecked")   
    protected void initComponents() {

       
        
        lblSagLogo = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        logMessage = new JLabel();
        
        finishButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        backButton = new javax.swing.JButton();
        infoLabel = new javax.swing.JLabel();
    	useInfoLabel = new javax.swing.JLabel();
    	rejectInfoLabel = new javax.swing.JLabel();
    	
        // Closing this window by its frame button ends the whole JVM, not just this page.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setName("Form");
        setResizable(true);
        ResourceMap resourceMap = Application.getInstance(UpdateManagerApplication.class).getContext()
                .getResourceMap(ViewInstalledFixesPage.class);

        lblSagLogo.setIcon(resourceMap.getIcon("jLabel1.icon")); 
        lblSagLogo.setText(resourceMap.getString("jLabel1.text"));
        lblSagLogo.setName("jLabel1");
        lblSagLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
        
        // Left-aligned flow with no horizontal gap and a 5-pixel vertical gap around the logo.
        JPanel pnlLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        pnlLogo.add(lblSagLogo);
        pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
        
        jSeparator1.setName("jSeparator1"); 
        
        logMessage.setFont(resourceMap.getFont("DefaultFont"));
        logMessage.setText(resourceMap.getString("logMessage.text"));
        logMessage.setName("logMessage");

        finishButton.setFont(resourceMap.getFont("DefaultFont")); // NOI18N
        finishButton.setText(resourceMap.getString("finishButton.text")); // NOI18N
        finishButton.setName("finishButton"); 
        // Finish goes through a private handler that closes the page and shuts the UI application
        // down.
        finishButton.addActionListener((ActionEvent evt) -> {
            finishButtonActionPerformed(evt);
        });

        nextButton.setFont(resourceMap.getFont("DefaultFont")); 
        nextButton.setText(resourceMap.getString("nextButton.text"));
        nextButton.setName("nextButton"); 
        nextButton.addActionListener((ActionEvent evt) -> {
            nextButtonActionPerformed(evt);
        });

        backButton.setFont(resourceMap.getFont("DefaultFont"));
        backButton.setText(resourceMap.getString("backButton.text"));
        backButton.setName("backButton");
        // Back is handled entirely by the inherited handler; this page adds nothing to it.
        backButton.addActionListener(super::backButtonActionPerformed);
        
        GridBagLayout mainLayout = new GridBagLayout();
        JPanel mainPanel = new javax.swing.JPanel();
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(javax.swing.BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
        
        // The logo strip occupies row 0 and spans both grid columns.
        mainPanel.add(pnlLogo, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
        JPanel pnlComponents = new JPanel(new GridBagLayout());
        JPanel pnlUseSudo = new JPanel(new GridBagLayout());
        JPanel pnlRejectSudo = new JPanel(new GridBagLayout());

        sudoLabel = new JLabel();
        // The leading HTML line break adds blank space above the bold heading.
        sudoLabel.setText("<html><br><b>Sudo</b></html>");
        sudoLabel.setName("sudoLabel");
        sudoLabel.setFont(new java.awt.Font("Dialog", 0, 13));
        pnlComponents.add(sudoLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,15,0,0), 0, 0));
        
        infoLabel.setText("One or more fixes you are installing require sudo to complete some tasks.");
        infoLabel.setName("infoLabel");
        infoLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        // The negative top inset of -20 moves this label 20 pixels up toward the heading row.
        pnlComponents.add(infoLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(-20,15,0,0), 0, 0));
        
        group = new ButtonGroup();
        buttonUse = new JRadioButton("Use sudo, with password");
        buttonUse.setFont(new java.awt.Font("Dialog", 0, 12));
        // Starting with the sudo option selected means that, in interactive mode, Next is refused
        // until a password is typed or the other option is chosen.
        buttonUse.setSelected(true);
        group.add(buttonUse);
       
        // The field is 10 columns wide. It sits on the same flow row as the radio button, 15
        // pixels apart.
        passwordField = new JPasswordField(10);
        
        pnlBottomButtons = new JPanel(new FlowLayout(FlowLayout.LEFT,15,5));
        pnlBottomButtons.add(buttonUse);
        pnlBottomButtons.add(passwordField);
        
        pnlUseSudo.add(pnlBottomButtons, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
        new Insets(0, 0, 0, 0), 0, 0));
        
        useInfoLabel.setText("SUM will run a script required to execute fix installation.");
        useInfoLabel.setName("useInfoLabel");
        useInfoLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        // The 30-pixel left inset indents this explanation under the radio button it describes.
        pnlUseSudo.add(useInfoLabel, new GridBagConstraints(0, 1, 1, 1, 1.0f, 0.5f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,30,0,0), 0, 0));

        
        buttonRejected = new JRadioButton("Do not use sudo or sudo is not available");
        buttonRejected.setFont(new java.awt.Font("Dialog", 0, 12));
        group.add(buttonRejected);
        
        pnlRejectSudo.add(buttonRejected, new GridBagConstraints(0, 0, 1, 1, 1.0f, 0.5f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,15,0,0), 0, 0));

        
        rejectInfoLabel.setText("See fix readme installation section.");
        rejectInfoLabel.setName("rejectInfoLabel");
        rejectInfoLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        // The top inset of 5 and left inset of 30 match the indentation used under the first
        // option.
        pnlRejectSudo.add(rejectInfoLabel, new GridBagConstraints(0, 1, 1, 1, 1.0f, 0.5f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,30,0,0), 0, 0));

        
        
        // From here on, pnlBottomButtons refers to the navigation row. The earlier panel is still
        // held inside pnlUseSudo.
        pnlBottomButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        pnlBottomButtons.add(backButton);
        pnlBottomButtons.add(nextButton);
        pnlBottomButtons.add(finishButton);
        
        pnlComponents.add(pnlUseSudo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                new Insets(0,0, 0, 0), 0, 0));
        
        // The weighty of 0.8 gives most of the spare vertical space to this last option block. The
        // -15 top inset pulls it toward the block above.
        pnlComponents.add(pnlRejectSudo, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.8, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                new Insets(-15, 0, 0, 0), 0, 0));
        
        mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
	    // Grid rows 2 to 5 of mainPanel have no components, so GridBagLayout gives them zero
	    // height. The separator and the buttons therefore sit directly below the content panel.
	    mainPanel.add(jSeparator1, new GridBagConstraints(0, 6, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
	            new Insets(5,5,0,5), 0, 5));
	    mainPanel.add(pnlBottomButtons, new GridBagConstraints(0, 7, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
	            new Insets(0, 0, 0, 0), 0, 0));
	            
        mainPanel.setBorder(javax.swing.BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
        
        // A 640x634 size is used as both the minimum and the preferred size, so pack() produces
        // this size unless a stored geometry is applied.
        Dimension dimMinSize = new Dimension(640,634);
        setMinimumSize(dimMinSize);
        setPreferredSize(dimMinSize);
        
        setIconImage(resourceMap.getImageIcon("iconImage").getImage());
        
        // If a non-default location and size are available, they are reused; otherwise the frame
        // is packed to its preferred size.
        if (!hasDefaultDimmension()) {
            Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
            setLocation(rectNonDefaultDimmension.getLocation());
            setSize(rectNonDefaultDimmension.getSize());
        } else {
            pack();
        }
    }

    /**
     * Show the given message in a window
     * 
     * @param strMess
     */
    public void showMessage(String strMess) {
        // Builds a panel with an info icon and the message, then shows it in a modal dialog with a
        // single OK option. The call blocks until the user closes it.
        JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", strMess);
        int value = JOptionPane.showConfirmDialog(getRootPane(), panel, SOFTWARE_AG_UPDATE_MANAGER,
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if (value == JOptionPane.OK_OPTION) {
            return;
        }
    }

    /**
     * In interactive mode, the inputs are validated first, and a failure stops here with the page
     * unchanged. If sudo is chosen, a SudoPasswordPanel is stored in the context. For example,
     * with password "abc" the panel gets sudoPassword "abc" and sudoConfirm "Y". If the reject
     * option is chosen, no panel is set. Silent mode skips all of this and goes straight to
     * processing.
     */
    protected void nextButtonActionPerformed(ActionEvent evt) {
    	if (!application.getContext().isSilentInstall()) {
    		if (!areValidInputs())
        		return;
    		
    		if (buttonUse.isSelected()) {
    			SudoPasswordPanel sudoPanel = new SudoPasswordPanel();
    			sudoPanel.setPanelName("sudo.panel");
				// String.valueOf on the char array yields the typed password as text for the panel
				// input.
				sudoPanel.getProductInput("sudoPassword").setValue(String.valueOf(passwordField.getPassword()));
				sudoPanel.getProductInput("sudoConfirm").setValue("Y");
    			application.getContext().setSudoNewPanel(sudoPanel);
    		}
    	}
    	
    	// Reached both in silent mode and after successful interactive validation.
    	runProcessFixTreeWorker();   
    }
    
    /**
     * The radio choice and the password field must agree: sudo chosen with an empty password
     * fails, and sudo rejected with a non-empty password fails. When sudo is chosen, the password
     * is then checked against sudo itself. In silent mode each failure is only logged, and the
     * method still returns true.
     */
    private boolean areValidInputs() {
    	String errMsg = "";
    	if (buttonUse.isSelected() && passwordField.getPassword().length == 0) {
    		errMsg = "Password is not present, but option for use sudo password is selected!";
    		logger.error(errMsg);
    		if (!application.getContext().isSilentInstall()) {
    			showMessage(errMsg);
        		return false;
    		}
    	} else if (!buttonUse.isSelected() && passwordField.getPassword().length > 0) {
    		errMsg = "Password is present, but option for use sudo password is not selected!";
    		logger.error(errMsg);
    		if (!application.getContext().isSilentInstall()) {
    			showMessage(errMsg);
    			return false;
    		}
    	}
    	
    	if (buttonUse.isSelected()) {
    		// Because of short-circuit evaluation, the password is tested first, and
    		// isSudoInstalled runs only if that test passes. If sudo is absent, the exec in
    		// validateSudoPassword fails, which leads to the same error message.
    		if (!(validateSudoPassword(passwordField.getPassword(), logger) && isSudoInstalled(logger))) {
    			errMsg = "Sudo is not installed or the password is invalid!";
    			logger.error(errMsg);
    			if (!application.getContext().isSilentInstall()) {
    				showMessage(errMsg);
    				return false;
    			}
    		} else {
    			logger.debug("Valid sudo password and sudo is installed. Continue with sudo user...");
    		}
    	} 
    	
    	return true;
    }
    
    /**
     * Runs `which sudo`. The result array is read as output text at index 0 and exit code at index
     * 2. A non-zero exit code, or output lacking "/sudo", counts as not installed. For example,
     * output "/usr/bin/sudo" with exit code 0 yields true.
     */
    private boolean isSudoInstalled(IFixLogger logger) {
        String cmdArray[] = {"which", "sudo"};
        //execute the command
        Object cmdResult[];
        try {
            cmdResult = DistManUtils.executeCommand(cmdArray, null, true);
        } catch (Exception ioe) {
            //print error if execution failed
            logger.error(ioe.getMessage(), ioe);
            return false;
        }
        //if 'which' returned with error then we can conclude sudo is not installed
        if (((Integer) cmdResult[2]).intValue() != 0)
            return false;
        //check if the path to the executable is in the result. assume it is if it contains "/sudo"
        if (((String) cmdResult[0]).indexOf("/sudo") < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks if the password is valid/Sudo authentication: since we can only validate via a proxy command
     * wrapped within sudo, we use a simple list command
     */
    private boolean validateSudoPassword(char[] password, IFixLogger logger) { 
        // The password is needed as a String to append it to the process input writer.
        String strPassword = new String(password);
        Process process = null;
        boolean isRunning = true;
        int exitCode = -1;
        
        /* Clean up the terminal */
        try {
            // `sudo -K` removes the user's cached sudo credentials. This makes the following sudo
            // call prompt for a password instead of succeeding from a cached timestamp. A failure
            // here is only logged.
            DistManUtils.executeCommand(new String[] { "sudo", "-K" }, null, true);
        } catch (Exception ex) {
            logger.warn(
                    "SPWP> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K",
                    ex);
        }
        try {
            // -p sets the prompt text to "password:" so the loop below can detect it on stderr. -S
            // makes sudo read the password from stdin. ls is run only to show whether
            // authentication succeeded.
            process = Runtime.getRuntime().exec(new String[] { "sudo", "-p", "password:", "-S", "ls" }, null); 
        } catch (IOException ex) {
            logger.error("Failed the execution of following sudo command: \"sudo -p password: -S ls\"", ex);
            return false;
        }

        InputStream pOut = process.getInputStream();
        InputStream pErr = process.getErrorStream();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        
        try {
            boolean isPasswordAlreadySent = false;
            // Polling loop. Each pass drains whatever stdout and stderr currently hold without
            // blocking, reacts to a password prompt, and then asks for the exit value. While the
            // process is still running, exitValue throws, so the loop sleeps and repeats.
            while (isRunning) {
                try {
                    int c = 0;
                    while (pOut.available() > 0) {
                        c = pOut.read();
                        if (out != null)
                            out.write(c);
                    }
                    /* Check if process is waiting for password from standard error, otherwise process will hang if server does not ask for password */
                    while (pErr.available() > 0) {
                        c = pErr.read();
                        if (err != null)
                            err.write(c);
                    }
                    // The accumulated stderr is lowercased with a fixed locale so that matching
                    // the prompt does not depend on the default locale.
                    String str = new String(err.toByteArray(), StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH);

                    // When the prompt appears, the password and a line ending are written to stdin
                    // and the stream is closed. stderr is then cleared so the same prompt text is
                    // not matched again on the next pass.
                    if ((strPassword != null) && (str.indexOf("password:") >= 0)) {
                        BufferedWriter pIn = new BufferedWriter(
                                    new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
                        try {
                            /* Pass password via standard input if process is waiting for it */
                            pIn.append(strPassword).append("\r\n");
                        } finally {
                            pIn.flush();
                            pIn.close();
                        }
                        logger.info(" Password piped to stdin.");
                        // A second prompt means sudo rejected the first password and asked again,
                        // so the password is reported as invalid.
                        if (isPasswordAlreadySent)
                             /* INVALID password*/
                            return false;
                        
                        isPasswordAlreadySent = true;
                        err.reset();
                    }
                    // exitValue throws IllegalThreadStateException while the process runs.
                    // Reaching the next line means the process has ended and exitCode holds its
                    // status.
                    exitCode = process.exitValue();
                    isRunning = false;
                } catch (IllegalThreadStateException localIllegalThreadStateException) {
                    // Waits 500 ms between polls. An interruption during the sleep reaches the
                    // outer catch and returns false.
                    Thread.sleep(500L);
                }
            }
        } // VALID password if exitCode == 0 otherwise INVALID
        catch (Exception ex) {
            logger.error("SPWP> An exception has occurred in validateSudoPassword(): " + ex.getMessage(), ex);
            return false;
        } finally {
            // The process streams and buffers are always closed, and errors during closing are
            // ignored.
            try {
                pOut.close();
                pErr.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (err != null) {
                    err.flush();
                    err.close();
                }
            } catch (IOException localIOException2) {
            }
        }
        // exitCode starts at -1 and changes only when the process ends, so only an exit status of
        // 0 counts as a valid password. If sudo never prompts, the exit status of ls alone
        // decides.
        return exitCode == 0;
    }

    /**
     * GUI starts a SwingWorker thread in order to process the fix tree, but before that it displays a
     * progress bar monitor.
     */
    @Override 
    protected void runProcessFixTreeWorker() {
        // Reverts are handled entirely by the inherited worker logic.
        if (application.getContext().getAction() == AppAction.REVERT) {
        	super.runProcessFixTreeWorker();
            return;
        }

        // Switches to the main application instance. Dialog requests raised during processing are
        // then routed to openAppDialog on this page.
        application = application.mainApp();
        application.registerDialogListener(new IFixDialogListener() {
            @Override
            public IFixDialog.Response onDialog(IFixDialog dialog) {
                return openAppDialog(dialog);
            }
        });

        ProgressBarDialog guiMonitor = getGUIMonitor(SOFTWARE_AG_UPDATE_MANAGER);
        SwingWorker<AppResponse.ProcessedTree, String> worker = processFixTree(guiMonitor);

        worker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // When the worker reaches DONE, its result status is examined. An OK status moves
                // to a FinishPage. A CANCEL severity does nothing. In silent installs, code 0
                // shuts the UI down, code 1 shows the message, and other codes do nothing.
                // Interactive installs always show the message. When isSagInternalTesting is true,
                // a dumped stack trace is appended to the message.
                if (e.getPropertyName().equals("state")) {
                    SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
                    if (state == SwingWorker.StateValue.DONE) {
                        try {
                            AppResponse.ProcessedTree response = worker.get();
                            IStatus status = response.getStatus();

                            if (status.isOK()) {
                                showNextFrame(new FinishPage(application, response));
                                
                            } else if (status.getSeverity() != IStatus.CANCEL) {
                                if (application.getContext().isSilentInstall()) {
                                	if (status.getCode() == 0)
                                		shutdownUIApp();
                                	else if (status.getCode() == 1) {
                                		if (isSagInternalTesting()) {
                                			String strExtraInfo = UpdateManagerAbstractClass.dumpStackTrace(status);
                                            displayDialog(new String[] { status.getMessage()+" "+strExtraInfo});                                			
                                		} else {
                                			displayDialog(new String[] { status.getMessage() });
                                		}
                                	}
                                } else {
                                	if (isSagInternalTesting()) {
                                		String strExtraInfo = UpdateManagerAbstractClass.dumpStackTrace(status);
                                        displayDialog(new String[] { status.getMessage()+" "+strExtraInfo});                                			
                            		} else {
                            			displayDialog(new String[] { status.getMessage() });
                            		}
                                }
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                } else if (e.getPropertyName().equals("progress")) {
                    // Each progress event sets the bar value and turns on the percentage text.
                    Integer progress = (Integer) e.getNewValue();
                    guiMonitor.setValue(progress);
                    guiMonitor.setStringPainted(true);
                }
            }
        });

        // For INSTALL and UNINSTALL, the shutdown dialog must return OK before the worker starts.
        // Any other answer returns early, and neither the worker nor the monitor is started. All
        // other provision actions start the worker directly.
        ProvisionAction provisionAction = application.getContext().getProvisionAction();
        if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.UNINSTALL) {
            IFixDialog.Response shutdownResponse = application.openDialogForShutdown();
            if (shutdownResponse != IFixDialog.Response.OK) {
                return;
            }
            worker.execute();
        } else {
            worker.execute();
        }

        // The monitor is shown only after the worker has been started.
        guiMonitor.setVisible(true);
    }

    @Override 
    protected ProgressBarDialog getGUIMonitor(String title) {
        // The bar starts indeterminate until the first progress event sets a value. Its close
        // button is disabled, so the user cannot dismiss it while processing runs.
        ProgressBarDialog guiMonitor = new ProgressBarDialog(this, title);
        guiMonitor.setIndeterminate(true);
        guiMonitor.setLocationRelativeTo(getRootPane());
        guiMonitor.setFont(new Font("SansSerif", Font.BOLD, 13));
        guiMonitor.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        return guiMonitor;
    }

    @Override 
    protected void showNextFrame(UpdateManagerAbstractClass page) {
        // The next page takes over this page's location and is shown before this one is hidden. It
        // is then moved into a visible screen area, and this page is registered through
        // insertFrame.
        preserveLocation(page);
        
        page.setVisible(true);
        setVisible(false);
        
        page.adjustFrameToVisibleLocation();
        insertFrame(this);
    }

    /**
     * Hides and disposes this page before shutting the UI application down.
     */
    private void finishButtonActionPerformed(ActionEvent evt) {
    	setVisible(false);
        dispose();
        shutdownUIApp();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Only queues an empty task on the event dispatch thread; it does not create or show this
        // page.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {
            }
        }); 
    }

    @Override
    public void onWindowOpen() {
        // In silent installs, a repaint and then a programmatic Next click are queued in that
        // order. Both run later on the event dispatch thread, after the window has opened.
        if(application.isSilentInstall()) {
            SwingUtilities.invokeLater(this::repaint);
            SwingUtilities.invokeLater(() -> nextButton.doClick());
        }
    }

    /**
     * Tree model exposing the files/folders below a directory
     *
     */
    public static class LauncherTreeModel implements TreeModel {
        /**
         * Root of the tree, built from the directory path given to the constructor. Children are
         * not cached: every call lists the directory again.
         */
        private FileNode root;

        public LauncherTreeModel(String directory) {
            root = new FileNode(directory);
        }

        @Override 
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            FileNode parentNode = (FileNode) parent;
            // Looks up the child by position in the current directory listing and wraps its name
            // in a new FileNode under the parent.
            return new FileNode(parentNode, parentNode.listFiles()[index].getName());
        }

        @Override
        public int getChildCount(Object parent) {
            FileNode parentNode = (FileNode) parent;
            // Plain files, null parents and directories whose listing returns null all report zero
            // children.
            if (parent != null && parentNode.isDirectory() && (parentNode.listFiles() != null)) {
                return parentNode.listFiles().length;
            }
            return 0;
        }

        @Override
        public boolean isLeaf(Object node) {
            // Any node with zero children is a leaf, so empty or unreadable directories appear as
            // leaves.
            return getChildCount(node) == 0;
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            FileNode parentNode = (FileNode) parent;
            FileNode childNode = (FileNode) child;
            // Finds the position of the child's name in the parent's name listing, giving -1 when
            // the name is not present.
            return Arrays.asList(parentNode.list()).indexOf(childNode.getName());
        }

        /**
         * Edits from the view are ignored, so node names cannot be changed through the tree.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            //nothing
        }

        /**
         * No listeners are stored, so views are never told about changes in the file system.
         */
        @Override
        public void addTreeModelListener(TreeModelListener l) {
            //nothing
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            //nothing
        }
    }

    /**
     * File used as a tree node, displayed by its name
     * 
     *
     */
    public static class FileNode extends File {
         private static final long serialVersionUID = 1L;

         public FileNode(String directory) {
            super(directory);
        }

        public FileNode(FileNode parent, String child) {
            // The child path is resolved against the parent node's path.
            super(parent, child);
        }

        @Override 
        public String toString() {
            // JTree shows nodes using toString, so only the last path element is displayed. For
            // example, "/opt/a/b" is shown as "b".
            return getName();
        }
    }

    @Override
    protected Component createComponentsPanel() {
        // This page builds its entire layout in initComponents, so it provides no separate
        // components panel.
        return null;
    }

    @Override
    protected AutoBinding<?, Object, ?, Object> createBinding() {
        // No data binding is used on this page.
        return null;
    } 
}
