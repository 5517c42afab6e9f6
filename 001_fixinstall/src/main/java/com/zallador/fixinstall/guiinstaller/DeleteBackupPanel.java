/*
 * Builds the first screen of the fix-backup cleanup flow: an install-directory chooser plus a
 * count and a unit (days, weeks or months). Pressing Next stores the directory and validates it,
 * then validatePeriod turns the count and unit into the timestamp field. launchSwingWorker runs
 * the worker from getAppWorker, whose background task calls performAppOperations with FIRST_PASS
 * to fill fixesForDeleteBackup while a progress dialog shows published messages and progress. A
 * non-empty result is put into the application context and the flow moves to
 * DeleteFixBackupDialog2. The SECOND_PASS branch deletes backups using that same field, so the
 * first pass must have filled it.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProgressListener;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class creates the Delete Fix Backup screen.
 */
public class DeleteBackupPanel extends DeleteBackupAbstractPanel {
	
	/**
	 * generated serial id
	 */
	private static final long serialVersionUID = 1936234088098089704L;
	/**
	 * Progress message for deleting fix backups
	 */
    static final String DELETING_FIX_BACKUP_PLEASE_WAIT = Messages.DeleteFixBackupProgressMsg;    
    /**
     * Holds the period count typed by the user; validatePeriod accepts at most three characters
     * that parse as an int.
     */
    private JTextField periodField;
    /**
     * Period unit chooser, paired with periodField; its selected text is passed to
     * CoreUtil.TimePeriodEnum.calculateTimeDate.
     */
    private JComboBox<String> period;    
    /**
     * Result of the FIRST_PASS lookup, written on the worker thread by performAppOperations and
     * read by nextButtonActionPerformed and the SECOND_PASS branch; it is transient, so it is not
     * kept if the panel is serialized.
     */
    private transient DeleteBackupFixes fixesForDeleteBackup;
    /**
     * Set only by a successful validatePeriod and passed to application.getFixesForDeleteBackup in
     * the FIRST_PASS branch, so validation must run before the first pass.
     */
    private long timestamp;
    boolean oked;    
    
	/**
	 * Constructor for the Delete Fix Backup panel
	 * @param application A reference to the object modeling the overall installation operation.
	 */
    public DeleteBackupPanel(IFixApplication application) {    	
        // Only delegates; the components are built later in initComponents.
        super(application);        
    }

    /**
     * This Method initializes the panel components
     */
	@Override
	protected void initComponents() throws Exception { 
	    setResizable(true);
	    CoreUtil.releaseInstallDirLock();
	    // The location and the size each come from a separate GuiUtils call, and each is called
	    // twice to read both coordinates; a stored non-default dimension applied further down
	    // overrides these bounds.
	    setBounds( (int)GuiUtils.createAppropriateLocationOfMainFrame(application).getX(),  (int)GuiUtils.createAppropriateLocationOfMainFrame(application).getY(), 
                (int)GuiUtils.createAppropriateDimensionOfMainFrame(application).getWidth(), (int)GuiUtils.createAppropriateDimensionOfMainFrame(application).getHeight());
	    application.checkIfSUMIsRestartAfterSelfUpdate();
	    // nextButton is created before the cancel button because the cancel button's x position is
	    // derived from it.
	    nextButton = createNextButton();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);	    
	    setName("Form");//NON-NLS
	    this.getContentPane().setLayout(new GridBagLayout());
	    JPanel pnlComponents = new JPanel(new GridBagLayout());	    
	    pnlComponents.setBorder(new EmptyBorder(0,0,0,0));
	    this.getContentPane().add(pnlComponents, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0), 0, 0));
        // The x passed is the next button's x plus its preferred width plus a 7-pixel gap.
        JButton cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, false);
        Container mainPanel = getContentPane();
        mainPanel.setLayout(new GridBagLayout());
        GridBagLayout mgrGridBagLayout = new GridBagLayout();
        mainPanel.setLayout(mgrGridBagLayout);
        MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, createHomeButton(),null);
	    // Rows 0 to 3 of pnlComponents stack the action label, the HTML info pane, the install-dir
	    // panel and the period panel; the period row has no weight or fill, so it keeps its
	    // preferred size and sits at the west edge.
	    pnlComponents.add(createActionLabel(Messages.DeleteBackupActioLabel),new GridBagConstraints(0,0,1,1,1.0,0.2,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0, 5, 0, 5), 0, 0));
        pnlComponents.add(createDeleteBackupInfoLabel(),new GridBagConstraints(0,1,1,1,1.0,0.4,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(8, 5, 0, 5), 0, 0));
        pnlComponents.add(createInstallDirPanel(),new GridBagConstraints(0,2,1,1,1.0,0.4,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(15, 5, 0, 5), 0, 0));
        pnlComponents.add(createPeriodPanel(),new GridBagConstraints(0,3,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(25, 5, 0, 5), 0, 0));
        // pnlComponents was already added at row 0; because a Swing container removes a child
        // before adding it again, it ends up in this cell, row 1 with a 50-pixel top inset.
        mainPanel.add(pnlComponents, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets( 50, 20, 0, 0), 0,0));
		// ImageIO.read throws IllegalArgumentException if the resource stream is null, and that
		// exception leaves initComponents, which is declared to throw Exception.
		this.setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());//NON-NLS
		// 682 x 685 is used both as the minimum and the preferred size of the content pane and of
		// the frame.
		Dimension minimumSize = new Dimension(682,685);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		this.setMinimumSize(minimumSize);
		this.setPreferredSize(minimumSize);
		CoreUtil.logVitals(logger, Activator.class);
        // When a non-default dimension is stored, its location and size replace the bounds set at
        // the top of the method.
        if(!hasDefaultDimmension())
    	{   	    
    		Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
    		this.setLocation(rectNonDefaultDimmension.getLocation());
            this.setSize( rectNonDefaultDimmension.getSize());    	    
    	}	
        this.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
        // The frame becomes visible only after every component is added and sized.
        this.setVisible(true);
	}
    /**
     * This method is used for creating panel with all the components needed for the time period valid option.
     * @return Panel with one label, one text field and combobox inside.
     */
    private JPanel createPeriodPanel() {
        JLabel deleteBackupInfo = new JLabel(Messages.DeleteBackupInfoMsg);
        deleteBackupInfo.setFont(new Font(Messages.FontName, Font.PLAIN,12));
        periodField = new JTextField();
        // The same 30 x 28 size is used as minimum, preferred and maximum, so the count field
        // keeps that size under GridBagLayout.
        Dimension maximumSize = new Dimension(30,28);
        periodField.setMinimumSize(maximumSize);
        periodField.setPreferredSize(maximumSize);
        periodField.setMaximumSize(maximumSize);
        // The combo's order is fixed as days, weeks, months, so index 2 below makes months the
        // default unit.
        String[] values = {CoreUtil.TimePeriodEnum.DAYS.toString(),CoreUtil.TimePeriodEnum.WEEKS.toString(),CoreUtil.TimePeriodEnum.MONTHS.toString()};
        period = new JComboBox<>(values);        
        period.setSelectedIndex(2);
        JPanel perionPanel = new JPanel(new GridBagLayout());
        perionPanel.add(deleteBackupInfo, new GridBagConstraints(0,0,2,1,1.0,1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
        perionPanel.add(periodField, new GridBagConstraints(2,0,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        perionPanel.add(period,new GridBagConstraints(3,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0),0,0));
        return perionPanel;        
    }
    /**
     * This method is used for creating panel with installation directory field and "browse" button for manually choosing.
     * @return Panel with label, installation dir field and button inside on it.
     */
	private JPanel createInstallDirPanel() {
	    // Pre-fills the field from the installDir user input when one is present; a null or empty
	    // value leaves it blank.
	    String installDir = application.getUserInput("installDir").getValue();
	    installDirTextField = createInstallDirTextField(45);
        if (installDir != null && !installDir.isEmpty())
        {
            installDirTextField.setText(installDir);
        }
        JPanel installDirPanel = new JPanel(new GridBagLayout());
        // The label spans columns 0 and 1 of row 0, the text field spans the same columns in row
        // 1, and the browse button takes column 2 beside it.
        installDirPanel.add(createInstallDirLabel(Messages.DeleteBackupInstallDirLabel), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 5), 0, 0));
        installDirPanel.add(installDirTextField, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        installDirPanel.add(createInstallDirBrowseButton(), new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        return installDirPanel;
	}
    /*
     * If the 'Next' button is pressed launch the delete backup process
     */
    @Override
    protected void nextButtonActionPerformed() {
        // The action is recorded before any validation, so it is already set even when validation
        // rejects the input.
        application.getContext().setActionRaw("fixBackupCleanup");
        // The typed path is copied into the installDir user input before validation, because the
        // background pass in performAppOperations reads the directory from there, not from the
        // text field.
        application.getUserInput("installDir").setValue(installDirTextField.getText());
        IFixLogger logger = application.getContext().getLogger();
        IStatus status = application.validateInstallDir();
        if(!status.isOK()) {
            logger.error(status.getMessage());
            // Install-dir errors are logged here; period errors are not, because validatePeriod
            // logs its own.
            showMessage(status.getMessage());
            return;            
        }
        // validatePeriod also sets timestamp and the context's "date" parameter, so it has to
        // succeed before the worker starts.
        status = validatePeriod();
        if(!status.isOK()) {  
            showMessage(status.getMessage());
            return;            
        }
        try {                        
            // This catch handles exceptions thrown while the worker is being launched; exceptions
            // inside the lookup itself are caught and logged in performAppOperations.
            launchSwingWorker(AppOperationType.FIRST_PASS);            
        } catch (Exception e1) {
            logger.debug(Messages.DeleteBackupExceptionNoBackups + e1.getMessage());
            showMessage(Messages.DeleteBackupErrNoBackups);
            return;
        }
        // A null result means the lookup left no value; the message shown then comes from the
        // "statusMessage" context parameter.
        if(fixesForDeleteBackup == null){
            showMessage((String)application.getContext().getParameters().get("statusMessage")); 
            return;
        }        
        // Both the set of fixes and the immutable fixes must be empty for the no-backups message;
        // for example, count 3 with WEEKS fills the message with "3" and the selected unit.
        if(fixesForDeleteBackup.getSetOfFixesForDeleteBackup().isEmpty() && fixesForDeleteBackup.getImutableFixesForDeleteBackup().isEmpty()) {
            showMessage(formatResource(Messages.DeleteBackupNoBackups, periodField.getText(), period.getSelectedItem()));
        } else {
            // The lookup result is handed to the context so the next page can work with the same
            // fixes.
            application.getContext().setFixesForDeleteBackup(fixesForDeleteBackup);            
            showNextFrame();
            nextButton.setEnabled(true);
        }
    }
    /**
     * Shows the next page of the delete backup flow and hides this one.
     */
    @Override
    public void showNextFrame(){        
        // Builds the next page and gives it this frame's location before it is shown; this frame
        // is hidden and then passed to insertFrame.
        UpdateManagerAbstractClass page = new DeleteFixBackupDialog2(application);        
        preserveLocation(page);
        page.setVisible(true);
        setVisible(false);
        page.adjustFrameToVisibleLocation();
        insertFrame(this);
    }
    /* This method is responsible for starting the worker thread for 
     * performing the delete backup operation  
     * @see com.zallador.fixinstall.guiinstaller.AbstractInstallDirPanel#launchSwingWorker(com.zallador.fixinstall.guiinstaller.AbstractInstallDirPanel.AppOperationType)
     */
    @Override
    public AppResponseWrapper launchSwingWorker(final AppOperationType type) {        
        ProgressBarDialog guiMonitor = getGUIMonitor(UpdateManagerAbstractClass.UPDATE_MANAGER_TITLE);        
        final SwingWorker<AppResponse, String> worker = getAppWorker(guiMonitor, type);          
        final AppResponseWrapper responseWrapper = new AppResponseWrapper();                    
        // The listener runs on the event dispatch thread. On DONE, worker.get() returns at once
        // with the finished response, which is stored in the wrapper; "progress" events move the
        // bar and turn on its text.
        worker.addPropertyChangeListener(e -> {         
            if ("state".equals(e.getPropertyName())) { //NON-NLS
                SwingWorker.StateValue state = (SwingWorker.StateValue)e.getNewValue();
                if (state == SwingWorker.StateValue.DONE) {
                    try {
                        AppResponse response = worker.get();
                        responseWrapper.setResponse(response);
                        guiMonitor.dispose();
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(),ex);
                    }
                }
            } else if ("progress".equals(e.getPropertyName())) { //NON-NLS
                Integer progress = (Integer)e.getNewValue();
                guiMonitor.setValue(progress);
                guiMonitor.setStringPainted(true);                
            }
        });
        // The worker starts before the dialog is shown; the wrapper returned here gets its
        // response only when the DONE event arrives.
        worker.execute();                
        guiMonitor.setVisible(true);            
        return responseWrapper;
    }
    /*
     * This method is responsible for the logic of running the delete backup background thread and updating the progress bar
     * @see com.zallador.fixinstall.guiinstaller.AbstractInstallDirPanel#getAppWorker(com.zallador.fixinstall.guiinstaller.ProgressBarDialog, com.zallador.fixinstall.guiinstaller.AbstractInstallDirPanel.AppOperationType)
     */
    @Override
    public SwingWorker<AppResponse, String> getAppWorker(final ProgressBarDialog guiMonitor, final AppOperationType type) {
        return new SwingWorker<AppResponse, String>() {
            @Override
            protected AppResponse doInBackground() throws Exception
            {
                return performAppOperations(type, new FixProgressMonitor(new IFixProgressListener()
                {
                    @Override
                    public void worked(final int completedWorks)
                    {
                        // setProgress is skipped while the bar is indeterminate;
                        // SwingWorker.setProgress accepts only 0 to 100 and throws
                        // IllegalArgumentException otherwise.
                        if (!guiMonitor.isIndeterminate())
                            setProgress(completedWorks);
                    }

                    @Override public void setTaskName(final String msg) { publish(msg); }
                    @Override public void done() {}
                    @Override public void beginTask(final String msg, final int totalWorks) { publish(msg); }
                    // Sub-task text is not shown; every sub-task publishes the fixed please-wait
                    // message instead.
                    @Override public void subTask(final String msg) { publish(DELETING_FIX_BACKUP_PLEASE_WAIT); }
                }));
            }

            @Override
            protected void process(List<String> msgs)
            {
                // process gets published messages in batches on the event dispatch thread, and
                // each is set in turn, so the last message of a batch stays visible.
                for (String msg : msgs)
                    guiMonitor.setString(msg);
            }

            @Override
            protected void done()
            {
                // The dialog is disposed here as well as in the DONE listener in
                // launchSwingWorker; focus then goes back to its parent.
                guiMonitor.dispose();
                guiMonitor.getParent().requestFocus();
            }
        };
    }    
    /**
     * Helper method to execute the current type of application operation.
     */    
    @Override
    protected AppResponse  performAppOperations(AppOperationType type, FixProgressMonitor monitor){
        AppResponse response = null;
        if (type == AppOperationType.FIRST_PASS){
            logger.debug(Messages.DeleteBackupStateOne);
            try {                
                // Uses the timestamp from validatePeriod and the install dir from user input; if
                // the call throws, the error is only logged and fixesForDeleteBackup keeps its
                // previous value.
                fixesForDeleteBackup = application.getFixesForDeleteBackup(timestamp, monitor, application.getUserInput("installDir").getValue());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }            
        }
        else if (type == AppOperationType.SECOND_PASS) {
            logger.debug(Messages.DeleteBackupExecutingMsg);
            try {
                // Deletes backups for the fixes found in the first pass; a non-OK status or an
                // exception is shown to the user rather than thrown.
                IStatus status = application.deleteFixBackup(application.getUserInput("installDir").getValue(), fixesForDeleteBackup, monitor);
                if(!status.isOK()){
                    showMessage(status.getMessage());
                }
            } catch (Exception e) {
                logger.err(getClass(), Messages.DeleteBackupExecutingPerformAppOpr + e.getMessage(), e);    
                showMessage(Messages.DeleteBackupCannotDeleteBackup);
            }
        }
        return response;
    }   
    /**
     * This method is  a helper method for validation of the period or time.
     * It is used for validation of input in period Text field.
     * @return IStatus that contains OK or Error
     */    
    private IStatus validatePeriod() {
        // The unit text is read as shown in the combo and passed unchanged to calculateTimeDate.
        String periodType = period.getSelectedItem().toString();
        String periodInString = periodField.getText();
        int periodTime;
        // A null, empty or blank count is rejected before the length check; for example, "   "
        // fails here.
        if(periodInString == null || "".equals(periodInString.trim())) {
            IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.DeleteBackupEmptyPeriod);
            logger.err(getClass(), status);
            return status;           
        }
        // The length limit runs before parsing, so "1000" is rejected here and "999" goes on to
        // parseInt.
        if(periodInString.length() > 3) {
            IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.DeleteBackupPerionValidation);
            logger.err(getClass(), status);
            return status;             
        }
        try {
            // parseInt does not trim, so " 5" passes both checks above and then fails here with
            // NumberFormatException.
            periodTime = Integer.parseInt(periodField.getText());
        } catch (NumberFormatException e) {            
            IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.DeleteBackupInvalidPeriod);
            logger.err(getClass(), status);
            return status;            
        }
        // The returned map supplies two entries, "timestamp" as a long in text form and "date" as
        // text.
        Map<String,String> timestampMap = CoreUtil.TimePeriodEnum.calculateTimeDate(periodType,periodTime);
        timestamp = Long.parseLong(timestampMap.get("timestamp"));
	    // The OK status carries the date text as its message, and the same date is put into the
	    // context parameters for later pages.
	    IStatus status = new Status(IStatus.OK, "com.zallador.fixinstall.core", timestampMap.get("date"));
	    application.getContext().getParameters().put("date", timestampMap.get("date"));
	    return status;
    }    
}
