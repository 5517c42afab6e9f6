/*
 * Shows an installer wizard page that splits the resolved fix tree into two read-only trees: fixes
 * chosen directly and the related fixes they depend on. The page may also show a notice with a
 * readme button and a confirmation checkbox, and Next stays disabled until that box is ticked.
 * Pressing Next walks the chain of applications. It shows this page for the next application, or
 * stops on fixes that need admin rights. Otherwise it collects product panels and then opens the
 * product input page or the sudo page, or validates the panels. After validation it runs a
 * background worker that processes the fix tree and opens the finish page on success.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Built on the event dispatch thread. In silent mode onWindowOpen clicks Next by itself, so the
 * whole flow runs without user input.
 */
public class ShowDependenciesPage extends UpdateManagerAbstractClass {

    private static final long serialVersionUID = 1L;

    /**
     * Written by the DONE listener in runValidatePanelTreeWorker and read by that method after its
     * progress dialog is shown. It only becomes true again when a later validation succeeds.
     */
    boolean validationOK = true;
    String validationMsg = null;
    /**
     * The checkbox, readme button and notice label are created only in initPreProvisionComponents,
     * so they stay null in silent mode.
     */
    JCheckBox checkbox;
    JButton readmeButton;
    JLabel preProvMsgLabel;
    private JLabel labelInstallDir;
    private JLabel relatedFixes;
    private JScrollPane scrollRelatedFixes;
    private JButton nextButton;
    private JTree relatedFixesArea;
    private JTree selectedFixesArea;
    private JPanel preProvisioningPanel;
    /**
     * Kept after initComponents so the readme button handler can look up its labels.
     */
    private ResourceMap resourceMap;

    public ShowDependenciesPage(IFixApplication application) {
        super(application);
        // Must run before populateJTree, which sets models on the trees and the related-fixes
        // label that initComponents creates.
        initComponents();
        populateJTree();

        // Replaces the placeholder text set in initComponents with the absolute install path, or
        // leaves just the prefix when no directory is known.
        if (application.getContext().getInstallDirectory() != null) {
            labelInstallDir.setText("Installation Directory: " + application.getContext().getInstallDirectory().getAbsolutePath());
        } else {
            labelInstallDir.setText("Installation Directory: ");
        }

        toFront();
    }

    private void initComponents() { //GEN-BEGIN:initComponents

        selectedFixesArea = new JTree();
        relatedFixesArea = new JTree();

        org.jdesktop.beansbinding.BindingGroup bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        JToggleButton jToggleButton1 = new JToggleButton();
        JLabel lSAGLogo = new JLabel();
        JButton cancelButton = new JButton();
        nextButton = new JButton();
        JButton backButton = new JButton();
        JSeparator jSeparator1 = new JSeparator();
        JLabel selectedFixes = new JLabel();
        selectedFixes.setText("Title");
        relatedFixes = new JLabel();
        relatedFixes.setText("Title");
        JScrollPane scrollSelectedFixes = new JScrollPane();
        scrollRelatedFixes = new JScrollPane();

        scrollSelectedFixes.setViewportView(selectedFixesArea);
        scrollRelatedFixes.setViewportView(relatedFixesArea);

        scrollSelectedFixes.setName("jScrollPane1"); // NOI18N
        scrollRelatedFixes.setName("jScrollPane2"); // NOI18N

        jToggleButton1.setName("jToggleButton1"); // NOI18N

        // Swing calls window listeners before it applies the default close operation, so
        // application.close() runs before the JVM exits.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                application.close();
            }
        });
        setName("Form"); // NOI18N
        setResizable(true);
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("Software AG Update Manager"), this, org.jdesktop.beansbinding.BeanProperty.create("title"));
        bindingGroup.addBinding(binding);

        // Icons, fonts and label strings below are looked up by key in the resource map for this
        // class, taken from the running UpdateManagerApplication instance.
        resourceMap = org.jdesktop.application.Application.getInstance(UpdateManagerApplication.class).getContext().getResourceMap(ShowDependenciesPage.class);
        lSAGLogo.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        lSAGLogo.setText(resourceMap.getString("jLabel1.text", new Object[]{})); // NOI18N
        lSAGLogo.setName("jLabel1"); // NOI18N

        cancelButton.setFont(resourceMap.getFont("DefaultFont"));// NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text", new Object[]{})); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        GuiUtils.setButtonSize(cancelButton);
        cancelButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        cancelButton.addActionListener(e -> cancelButtonActionPerformed());
        nextButton.setFont(resourceMap.getFont("DefaultFont"));// NOI18N
        nextButton.setText(resourceMap.getString("nextButton.label", new Object[]{})); // NOI18N
        nextButton.setName("nextButton"); // NOI18N
        GuiUtils.setButtonSize(nextButton);
        nextButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        nextButton.addActionListener(this::nextButtonActionPerformed);

        backButton.setFont(resourceMap.getFont("DefaultFont"));// NOI18N
        backButton.setText(resourceMap.getString("backButton.label", new Object[]{})); // NOI18N
        backButton.setName("backButton"); // NOI18N
        GuiUtils.setButtonSize(backButton);
        backButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        backButton.addActionListener(super::backButtonActionPerformed);
        jSeparator1.setName("jSeparator1"); // NOI18N
        scrollSelectedFixes.setName("jScrollPane1"); // NOI18N
        // Copies the shared static fix texts into this page's inherited fields before the rest of
        // the page is built.
        processSelectedFixes();

        AppContext context = application.getContext();
        ProvisionAction provisionAction = context.getProvisionAction();
        DefaultTreeCellRenderer renderer;
        // The pre-install or pre-uninstall renderer is chosen by provision action, and the same
        // renderer instance is shared by both trees. Any other action gets a plain default
        // renderer.
        switch (provisionAction) {
            case INSTALL:
                renderer = new ManualPhaseCellRenderer(ManualInstructionsUtil.ManualPhase.PREINSTALL);
                break;
            case UNINSTALL:
                renderer = new ManualPhaseCellRenderer(ManualInstructionsUtil.ManualPhase.PREUNINSTALL);
                break;
            default:
                renderer = new DefaultTreeCellRenderer();
        }
        selectedFixesArea.setEditable(false);

        selectedFixesArea.setName("selectedFixesArea"); // NOI18N
        selectedFixesArea.setCellRenderer(renderer);
        selectedFixesArea.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        selectedFixesArea.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        scrollSelectedFixes.setViewportView(selectedFixesArea);

        scrollRelatedFixes.setName("jScrollPane2"); // NOI18N

        relatedFixesArea.setEditable(false);
        relatedFixesArea.setName("relatedFixesArea"); // NOI18N
        relatedFixesArea.setCellRenderer(renderer);
        relatedFixesArea.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        relatedFixesArea.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        scrollRelatedFixes.setViewportView(relatedFixesArea);

        selectedFixes.setFont(resourceMap.getFont("DefaultFont"));// NOI18N
        AppAction action = context.getAction();

        // The heading depends on the application action. For any action not listed, the label
        // keeps the "Title" text set above.
        if (action == AppAction.INSTALL_IMAGE || action == AppAction.INSTALL_ONLINE) {
            selectedFixes.setText(resourceMap.getString("jLabel2.text", new Object[]{})); // NOI18N
        } else if (action == AppAction.UNINSTALL) {
            selectedFixes.setText(resourceMap.getString("uninstall.text", new Object[]{}));
        } else if (action == AppAction.CREATE_IMAGE) {
            selectedFixes.setText(resourceMap.getString("jLabel4.text", new Object[]{}));
        }

        selectedFixes.setName("jLabel2"); // NOI18N

        relatedFixes.setFont(resourceMap.getFont("DefaultFont"));// NOI18N
        if (action.equals(AppAction.INSTALL_ONLINE) || action.equals(AppAction.INSTALL_IMAGE) || action.equals(AppAction.INSTALL_SCRIPT)) {
            relatedFixes.setText("Update Manager is about to install the required related fixes, as follows:");
        } else if (action.equals(AppAction.CREATE_IMAGE)) {
            relatedFixes.setText("Update Manager is about to include the required related fixes in the image, as follows:");
        } else if (action.equals(AppAction.UNINSTALL)) {
            relatedFixes.setText("Update Manager is about to uninstall the required related fixes, as follows:");
        }

        relatedFixes.setName("jLabel3"); // NOI18N

        labelInstallDir = new JLabel("Installation Directory:");
        labelInstallDir.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // The panel starts hidden with phase NOACTION. Only image or online installs and
        // uninstalls ask the utility for a pre-provisioning phase.
        preProvisioningPanel = new JPanel();
        preProvisioningPanel.setVisible(false);
        ManualInstructionsUtil.ManualPhase preProvisioningInstruction = ManualInstructionsUtil.ManualPhase.NOACTION;
        if (action == AppAction.INSTALL_IMAGE || action == AppAction.INSTALL_ONLINE) {
            preProvisioningInstruction = ManualInstructionsUtil.getInstallPreProvisioningInstruction(context.getResolvedTree(), provisionAction);
        }

        if (action.equals(AppAction.UNINSTALL)) {
            preProvisioningInstruction = ManualInstructionsUtil.getUninstallPreProvisioningInstruction(context.getResolvedTree(), provisionAction);
        }

        // In silent mode the notice widgets are never built, so Next keeps its default enabled
        // state, which the automatic click in onWindowOpen relies on.
        if (!application.isSilentInstall()) {
            initPreProvisionComponents(preProvisioningInstruction);
            preProvisioningPanel.setVisible(true);
        }

        //get the main panel
        Container mainPanel = getContentPane();
        //create layout manager
        GridBagLayout mgrGridBagLayout = new GridBagLayout();
        //set layout for the container
        mainPanel.setLayout(mgrGridBagLayout);
        ((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));

        // Grid rows from top to bottom: logo, install directory, selected heading, selected tree,
        // related heading, related tree, notice panel, separator, buttons. Only the two tree rows
        // have weighty 1.0, so they share all extra height.
        JPanel pnlLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlLogo.add(lSAGLogo);
        pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);

        mainPanel.add(pnlLogo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        mainPanel.add(labelInstallDir,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

        mainPanel.add(selectedFixes, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        mainPanel.add(scrollSelectedFixes,
                new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5),
                        0, 0));

        mainPanel.add(relatedFixes, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        mainPanel.add(scrollRelatedFixes,
                new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5),
                        0, 0));
        mainPanel.add(preProvisioningPanel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        mainPanel.add(jSeparator1,
                new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 0, 5), 0, 0));
        FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 5, 5);
        layout.setAlignment(FlowLayout.RIGHT);
        JPanel pnlButtons = new JPanel(layout);
        pnlButtons.add(backButton);
        pnlButtons.add(nextButton);
        pnlButtons.add(cancelButton);

        mainPanel.add(pnlButtons, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 5), 0, 0));
        setIconImage(resourceMap.getImageIcon("iconImage").getImage()); // NOI18N
        // 634 by 721 pixels is used as both the minimum and preferred size for the content pane
        // and the frame, so pack() produces exactly that size.
        Dimension minimumSize = new Dimension(634, 721);
        mainPanel.setMinimumSize(minimumSize);
        mainPanel.setPreferredSize(minimumSize);
        setMinimumSize(minimumSize);
        setPreferredSize(minimumSize);
        getRootPane().setDefaultButton(nextButton);

        // When hasDefaultDimmension() returns false, the rectangle from getNonDefaultDimmension()
        // supplies location and size. Otherwise the frame is packed to its preferred size.
        if (!hasDefaultDimmension()) {
            Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();

            //set the location and size
            setLocation(rectNonDefaultDimmension.getLocation());
            setSize(rectNonDefaultDimmension.getSize());
        } else {
            pack();
        }
    } //GEN-END:initComponents

    private void nextButtonActionPerformed(ActionEvent evt) { //GEN-FIRST:event_nextButtonActionPerformed

        // While the chain has another application, Next only opens a new dependencies page for it.
        // The product, sudo and processing steps run only from the last page.
        IFixApplication nextApp = application.nextApp().getApplication();
        if (nextApp != null) {
            showNextFrame(new ShowDependenciesPage(nextApp));
        } else {
            boolean panelShowRequired = false;
            boolean panelRequired = false;
            IFixApplication temp = null;
            Collection<IProductPanel> panels = null;
            AppContext context = application.getContext();
            // No panels for CI
            if (context.getAction() != AppAction.CREATE_IMAGE) {
                // Raw cast of the context's collection of units that need admin rights. A
                // non-empty set stops the flow on this page.
                Set<IInstallableUnit> selectedFixes = (Set) context.getIUsWithAdminRights();
                if (!selectedFixes.isEmpty()) {
                    String errorMessage = CoreUtil.generateMessageForInvalidFixes(selectedFixes);
                    logger.error(errorMessage);

                    // Silent mode records the error with detail code 30 and shuts the UI down.
                    // Interactive mode shows the message and leaves the user on this page.
                    if (application.isSilentInstall()) {
                        logger.error(errorMessage);
                        CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", errorMessage),
                                30); //set the appropriate exit code
                        shutdownUIApp();
                        return;
                    }
                    String[] arrstrErrorMess = { errorMessage };
                    displayScrollableDialog(arrstrErrorMess);
                    return;
                }

                AppResponse.Panels response = null;
                // Walks from the main application along the chain until one returns a non-empty
                // panel collection. On exit, temp is that application and panels holds its panels;
                // if none has any, temp ends null.
                temp = application.mainApp();
                do {

                    response = temp.getProductPanels();

                    IStatus stat = response.getStatus();

                    // A failed panel lookup aborts Next. Silent mode records the status with code
                    // -1 and shuts down; interactive mode shows the status message.
                    if (!stat.isOK()) {
                        String strMess = "Installing fixes encountered unexpected problem. Please see the log files.";
                        if (application.isSilentInstall()) {
                            logger.error(strMess);
                            logger.error(getClass(), stat);
                            CoreUtil.markDetailedError(stat, -1);
                            shutdownUIApp();
                            return;
                        }
                        String[] arrstrErrorMess = { strMess + " status: " + stat.getMessage() };
                        displayScrollableDialog(arrstrErrorMess);
                        return;
                    }

                    panels = response.getPanels();

                    if (panels != null && !panels.isEmpty()) {
                        panelRequired = true;
                        // if there is at least on panel to show
                        for (IProductPanel panel : panels) {
                            // One panel with a UI is enough to need the input page. If every panel
                            // reports noUI, the panels are only validated below.
                            if (!panel.noUI()) {
                                panelShowRequired = true;
                            }
                        }
                        break;
                    }

                    temp = temp.nextApp().getApplication();
                } while (temp != null);

            }

            // Branches in priority order: panels with a UI, then the sudo page (not for image
            // creation), then headless panel validation, then direct processing.
            if (panelShowRequired) {

                showNextFrame(new ProductInputPage(temp));

            } else if (application.getContext().isSudoPageRequired() && context.getAction() != AppAction.CREATE_IMAGE) {
                // The flag is cleared before the sudo page opens, so the next time this branch is
                // reached it is skipped.
                application.getContext().setSudoPageRequired(false);
                showNextFrame(new SudoPage(application));
            } else if (panelRequired) {
                // Panels are validated one at a time, and the first failure returns before the fix
                // tree is processed.
                for (IProductPanel panel : panels) {
                    if (!runValidatePanelTreeWorker(panel)) {
                        return;
                    }
                }
                runProcessFixTreeWorker();
            } else {
                runProcessFixTreeWorker();
            }
        }
    } //GEN-LAST:event_nextButtonActionPerformed

    /**
     * Starts the background worker that processes the fix tree, shows a progress dialog, and
     * routes the result to the finish page or an error dialog.
     */
    private void runProcessFixTreeWorker() {

        // Switches this page's application field to the main application, so the dialog listener,
        // the finish page and the context reads below all use it.
        application = application.mainApp();
        // Dialogs raised by the application during processing are forwarded to openAppDialog.
        application.registerDialogListener(new IFixDialogListener() {
            public IFixDialog.Response onDialog(IFixDialog dialog) {
                return openAppDialog(dialog);
            }
        });

        final ProgressBarDialog guiMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);
        final SwingWorker<AppResponse.ProcessedTree, String> worker = processFixTree(guiMonitor);
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // SwingWorker fires state and progress changes as bound properties. Here DONE
                // handles the result and progress drives the progress bar.
                if (e.getPropertyName().equals("state")) {
                    SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
                    if (state == SwingWorker.StateValue.DONE) {
                        try {
                            AppResponse.ProcessedTree response = worker.get();
                            IStatus status = response.getStatus();
                            if (status.isOK()) {
                                // Navigating to finish page.
                                showNextFrame(new FinishPage(application, response));
                            } else {
                                // A cancelled run returns quietly, with no dialog and no page
                                // change.
                                if (status.getSeverity() == IStatus.CANCEL) {
                                    return;
                                }
                                // In silent mode a status code of 0 shuts the UI down, and code 1
                                // shows the message. Any other code returns without further
                                // action.
                                if (application.getContext().isSilentInstall()) {
                                    if (status.getCode() == 0) {
                                        shutdownUIApp();
                                        return;
                                    } else if (status.getCode() == 1) {
                                        // When isSagInternalTesting() returns true, the message
                                        // also carries the stack trace text built from the status.
                                        if (isSagInternalTesting()) {
                                            String strExtraInfo = dumpStackTrace(status);
                                            displayDialog(new String[] { status.getMessage() + " " + strExtraInfo });
                                        } else {
                                            displayDialog(new String[] { status.getMessage() });
                                        }
                                        return;
                                    }

                                    return;
                                }
                                if (isSagInternalTesting()) {
                                    String strExtraInfo = dumpStackTrace(status);
                                    displayDialog(new String[] { status.getMessage() + " " + strExtraInfo });
                                } else {
                                    displayDialog(new String[] { status.getMessage() });
                                }

                            }
                        } catch (Exception ex) {
                            // Failures from get(), such as an exception thrown inside the worker,
                            // are only logged, and the page stays as it is.
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                } else if (e.getPropertyName().equals("progress")) {
                    // The first progress value also switches on the percentage text of the bar,
                    // which starts indeterminate.
                    Integer progress = (Integer) e.getNewValue();
                    guiMonitor.setValue(progress);
                    guiMonitor.setStringPainted(true);
                }
            }
        });
        ProvisionAction provisionAction = application.getContext().getProvisionAction();
        // Install and uninstall first ask for confirmation through openDialogForShutdown. Any
        // answer other than OK returns before the worker starts, so the progress dialog is never
        // shown.
        if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.UNINSTALL) {

            IFixDialog.Response shutdownResponse = application.openDialogForShutdown();

            if (shutdownResponse != IFixDialog.Response.OK) {
                return;
            }

            worker.execute();
        } else {
            worker.execute();
        }
        guiMonitor.setVisible(true);
    }

    //RunValidatePanelTreeWorker
    private boolean runValidatePanelTreeWorker(IProductPanel panel) {
        // Runs one panel's validation on a worker and reports whether it passed, using the
        // validationOK and validationMsg fields as the channel from the listener.
        final ProgressBarDialog panelGUIMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);
        final SwingWorker<AppResponse, String> worker = validateProductPanel(panel, panelGUIMonitor);

        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("state")) {
                    SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
                    if (state == SwingWorker.StateValue.DONE) {
                        try {
                            // Non-OK status or any exception from get() marks validation failed
                            // and keeps the message for the error dialog.
                            IStatus response = worker.get().getStatus();
                            if (response.isOK()) {
                                validationOK = true;
                            } else {
                                validationOK = false;
                                validationMsg = response.getMessage();
                            }
                        } catch (Exception ex) {
                            validationOK = false;
                            validationMsg = ex.getMessage();
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                } else if (e.getPropertyName().equals("progress")) {
                    Integer progress = (Integer) e.getNewValue();
                    panelGUIMonitor.setValue(progress);
                    panelGUIMonitor.setStringPainted(true);
                }
            }
        });
        worker.execute();
        panelGUIMonitor.setVisible(true);
        // The fields are read only after setVisible(true) returns, so the result depends on the
        // DONE listener having run by that point.
        if (!validationOK) {
            // In silent mode the failure is recorded with code -1, and the error dialog is still
            // shown afterwards.
            if (application.getContext().isSilentInstall()) {
                CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Product panels validation failed"),
                        -1);
            }
            displayDialog(new String[] { "Error - " + validationMsg });

            return false;
        }
        return true;
    }

    /**
     * Shows the new page at this page's location before hiding this one, then passes this frame to
     * insertFrame.
     */
    private void showNextFrame(UpdateManagerAbstractClass page) {
        preserveLocation(page);
        page.setVisible(true);
        setVisible(false);
        page.adjustFrameToVisibleLocation();
        insertFrame(this);
    }

    private synchronized void processSelectedFixes() {

        // Copies the static texts from the base class into this instance's inherited fields. The
        // method is synchronized on this page.
        selectedFixesText = UpdateManagerAbstractClass.selectedFixesText;
        relatedFixesText = UpdateManagerAbstractClass.relatedFixesText;
    }

    /**
     * Lays out the notice panel: label on top, then the readme button on the left with the
     * checkbox pushed right by a gap that can grow to Short.MAX_VALUE. The label is fixed at 45
     * pixels high with a 6 pixel gap below it. Needs initPreProvisionComponents to have created
     * the three widgets.
     */
    public void readMeLayout() {
        GroupLayout layout = new GroupLayout(preProvisioningPanel);
        preProvisioningPanel.setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(preProvMsgLabel).addGroup(layout.createSequentialGroup().addComponent(readmeButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE).addComponent(checkbox))));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(preProvMsgLabel, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE))
                .addGap(6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(readmeButton).addComponent(checkbox)));

    }

    private void initPreProvisionComponents(ManualInstructionsUtil.ManualPhase phaseType) {
        Font font = new Font("SansSerif", Font.PLAIN, 12);
        readmeButton = new JButton();
        readmeButton.setName(Messages.ReadmeButton);
        readmeButton.setText(Messages.ReadmeButton);
        readmeButton.setFont(font);
        readmeButton.addActionListener(this::readmeButtonActionPerformed);

        preProvMsgLabel = new JLabel();
        preProvMsgLabel.setFont(font);

        checkbox = new JCheckBox();
        checkbox.setFont(font);
        checkbox.setForeground(Color.RED);
        // Next is enabled exactly while the box is ticked, so the user must confirm the notice
        // before going on.
        checkbox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                JCheckBox sourceBox = (JCheckBox) ie.getSource();
                nextButton.setEnabled(sourceBox.getModel().isSelected());
            }
        });
        ProvisionAction provisionAction = application.getContext().getProvisionAction();

        // Next is gated only for a PREINSTALL phase with an INSTALL action, or a PREUNINSTALL
        // phase with an UNINSTALL action. A null phase falls into the else branch.
        if (phaseType != null && phaseType.equals(ManualInstructionsUtil.ManualPhase.PREINSTALL) && provisionAction.equals(ProvisionAction.INSTALL)) {
            preProvMsgLabel.setText("<html><font color=\"red\">" + Messages.PreInstallMessage + "</font></html>");
            checkbox.setText(Messages.PreInstallCheckboxLabel);
            nextButton.setEnabled(false);
            readMeLayout();
        } else if (phaseType != null && phaseType.equals(ManualInstructionsUtil.ManualPhase.PREUNINSTALL) && provisionAction.equals(ProvisionAction.UNINSTALL)) {
            preProvMsgLabel.setText("<html><font color=\"red\">" + Messages.PreUninstallMessage + "</font></html>");
            checkbox.setText(Messages.PreUninstallCheckboxLabel);
            nextButton.setEnabled(false);
            readMeLayout();
        } else {
            // With no notice, the box is pre-ticked and hidden and Next is enabled. readMeLayout
            // is not called, so the notice panel gets no children.
            checkbox.setSelected(true);
            checkbox.setVisible(false);
            nextButton.setEnabled(true);
        }
    }

    private void readmeButtonActionPerformed(ActionEvent e) {

        // Readmes open only for a tree whose count is between 1 and the maximum. Example: with a
        // maximum of 5, counts 3 and 0 open only the selected-fixes readmes, while counts 7 and 0
        // open nothing and skip validateTree as well.
        int iMaxReadmeToView = getMaxReadmeToView();
        int iSelCountInTree = getSelCountInTree(selectedFixesArea);
        if (iSelCountInTree <= iMaxReadmeToView && iSelCountInTree > 0) {
            showReadmes(resourceMap.getString("lblSelectedFixReadme", new Object[] {}), selectedFixesArea, resourceMap);
        }

        int iRelCountInTree = getSelCountInTree(relatedFixesArea);
        if (iRelCountInTree <= iMaxReadmeToView && iRelCountInTree > 0) {
            showReadmes(resourceMap.getString("lblRelatedFixReadme", new Object[] {}), relatedFixesArea, resourceMap);
        }
        // When both trees report zero, validateTree is called on the selected-fixes tree.
        if (iSelCountInTree == 0 && iRelCountInTree == 0) {
            validateTree(selectedFixesArea, resourceMap);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * In silent mode both tasks are queued on the event thread in order, so the repaint runs
     * before doClick fires the Next handler.
     */
    public void onWindowOpen() {
        if (application.isSilentInstall()) {
            SwingUtilities.invokeLater(this::repaint);

            SwingUtilities.invokeLater(() -> nextButton.doClick());
        }
    }

    /**
     * Each call creates a new progress dialog centred on this page. It stays indeterminate until a
     * progress event arrives and ignores the window close button.
     */
    private ProgressBarDialog getGUIMonitor(String title) {

        final ProgressBarDialog guiMonitor = new ProgressBarDialog(this, title);
        guiMonitor.setIndeterminate(true);
        guiMonitor.setLocationRelativeTo(getRootPane());
        guiMonitor.setFont(new Font("SansSerif", Font.BOLD, 13));
        guiMonitor.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        return guiMonitor;
    }

    /**
     * Installs the filtered tree models, expands every row, and greys out the related section when
     * it has no rows. Always returns true.
     */
    private boolean populateJTree() {
        AppContext context = application.getContext();
        IFixTree fixTree = context.getResolvedTree();

        selectedFixesArea.setRootVisible(false);
        relatedFixesArea.setRootVisible(false);

        selectedFixesArea.setModel(new SelectedFixTreeModel(fixTree));
        relatedFixesArea.setModel(new RelatedFixTreeModel(fixTree));
        // expand all rows
        for (int i = 0; i < selectedFixesArea.getRowCount(); i++) {
            selectedFixesArea.expandRow(i);
        }

        for (int i = 0; i < relatedFixesArea.getRowCount(); i++) {
            relatedFixesArea.expandRow(i);
        }

        if (relatedFixesArea.getRowCount() <= 0) {
            scrollRelatedFixes.setEnabled(false);
            relatedFixesArea.setEnabled(false);
            relatedFixesArea.setVisible(false);
            relatedFixes.setForeground(Color.GRAY);
        }

        ProvisionAction provisionAction = application.getContext().getProvisionAction();
        AppAction action = context.getAction();

        // Called with the resolved tree, the context and both actions, after the trees are
        // populated.
        CoreUtil.downPreInstallMessageReadmes(fixTree, context, provisionAction, action);

        return true;
    }

    /**
     * Adapts an IFixTree to Swing's TreeModel. Each child query rebuilds the child list through
     * the subclass filter, with no caching, so indexes stay consistent only while the fix tree
     * does not change.
     */
    private static abstract class LocalFixTreeModel implements TreeModel {

        private final IFixTree fixTree;

        public LocalFixTreeModel(IFixTree fixTree) {
            this.fixTree = fixTree;
        }

        public Object getChild(Object parent, int index) {
            return getChildrenNodes((IFixNode) parent).get(index);
        }

        public int getChildCount(Object parent) {
            return getChildrenNodes((IFixNode) parent).size();
        }

        public int getIndexOfChild(Object parent, Object child) {
            return getChildrenNodes((IFixNode) parent).indexOf(child);
        }

        public Object getRoot() {
            return fixTree.getRootNode();
        }

        /**
         * Entry nodes are always leaves and group nodes never are, even when the filter leaves a
         * group with no children.
         */
        public boolean isLeaf(Object node) {
            return node instanceof IFixEntryNode;
        }

        /**
         * Called only with non-leaf nodes. Both subclasses cast the parent to IFixGroupNode.
         */
        protected abstract List<IFixNode> getChildrenNodes(IFixNode parent);
    }

    /**
     * Shows every entry whose resolve status is not DEPENDANT, plus any group that holds at least
     * one such entry at any depth.
     */
    private static class SelectedFixTreeModel extends LocalFixTreeModel {

        public SelectedFixTreeModel(IFixTree fixTree) {
            super(fixTree);
        }

        protected List<IFixNode> getChildrenNodes(IFixNode parent) {
            List<IFixNode> children = new ArrayList<>();
            for (IFixNode node : ((IFixGroupNode) parent).getChildren()) {
                if (node instanceof IFixEntryNode) {
                    IFixEntryNode entryNode = (IFixEntryNode) node;
                    if (entryNode.getResolveStatus() != ResolveStatus.DEPENDANT) {
                        children.add(node);
                    }
                } else {
                    List<IFixNode> deepChildren = new ArrayList<>();
                    getRecursiveChildrenNodes(node, deepChildren);
                    if (!deepChildren.isEmpty()) {
                        children.add(node);
                    }
                }
            }

            return children;
        }

        /**
         * Depth-first search that stops as soon as the list holds one match. The early return
         * makes the list hold at most one node, which is all the caller needs.
         */
        private void getRecursiveChildrenNodes(IFixNode node, List<IFixNode> deepChildren) {

            if (!deepChildren.isEmpty()) {
                return;
            }
            if (node instanceof IFixEntryNode) {
                IFixEntryNode entryNode = (IFixEntryNode) node;
                if (entryNode.getResolveStatus() != ResolveStatus.DEPENDANT) {
                    deepChildren.add(entryNode);
                }
            } else {
                for (IFixNode child : ((IFixGroupNode) node).getChildren()) {
                    getRecursiveChildrenNodes(child, deepChildren);
                }
            }
        }

        /**
         * The model never fires events, so a JTree using it will not refresh if the fix tree
         * changes after setModel.
         */
        public void addTreeModelListener(TreeModelListener l) {
        }

        public void removeTreeModelListener(TreeModelListener l) {
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }
    }

    /**
     * Mirror of SelectedFixTreeModel: shows only DEPENDANT entries and the groups that contain one
     * at any depth.
     */
    private static class RelatedFixTreeModel extends LocalFixTreeModel {

        public RelatedFixTreeModel(IFixTree fixTree) {
            super(fixTree);
        }

        protected List<IFixNode> getChildrenNodes(IFixNode parent) {
            List<IFixNode> children = new ArrayList<>();
            for (IFixNode node : ((IFixGroupNode) parent).getChildren()) {
                if (node instanceof IFixEntryNode) {
                    IFixEntryNode entryNode = (IFixEntryNode) node;
                    if (entryNode.getResolveStatus() == ResolveStatus.DEPENDANT) {
                        children.add(node);
                    }
                } else {
                    List<IFixNode> deepChildren = new ArrayList<>();
                    getRecursiveChildrenNodes(node, deepChildren);
                    if (!deepChildren.isEmpty()) {
                        children.add(node);
                    }
                }
            }

            return children;
        }

        /**
         * Same short-circuiting search as in SelectedFixTreeModel, but a node matches only when
         * its status is DEPENDANT.
         */
        private void getRecursiveChildrenNodes(IFixNode node, List<IFixNode> deepChildren) {

            if (!deepChildren.isEmpty()) {
                return;
            }
            if (node instanceof IFixEntryNode) {
                IFixEntryNode entryNode = (IFixEntryNode) node;
                if (entryNode.getResolveStatus() == ResolveStatus.DEPENDANT) {
                    deepChildren.add(entryNode);
                }
            } else {
                for (IFixNode child : ((IFixGroupNode) node).getChildren()) {
                    getRecursiveChildrenNodes(child, deepChildren);
                }
            }
        }

        /**
         * No listeners are stored, so the related tree is also never notified of changes.
         */
        public void addTreeModelListener(TreeModelListener l) {
        }

        public void removeTreeModelListener(TreeModelListener l) {
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }
    }
}
