/*
 * Builds and runs the installer page where users enter product inputs. The constructor turns each
 * product panel's input controls into Swing text, password, check and combo fields, and records
 * each one in componentHandle, keyed by its control. Pressing Next checks the required fields,
 * copies every field value back into its product input, and runs a background validation per panel
 * that sets the shared validationOK and validationMsg fields. It then walks the chain of following
 * applications: the first one with product panels gets a new page of this class, and otherwise the
 * main application processes the fix tree. In silent installs onWindowOpen fills the fields from
 * stored values and clicks Next itself, so the same path runs without a user.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.FixApplicationImpl;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ui.IUIComboBox;
import com.zallador.fixinstall.framework.ui.IUIControl;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.swingworker.SwingWorker;

/**
 * The Class ProductInputPage.
 *
 */
public class ProductInputPage extends UpdateManagerAbstractClass {
	
	/**
	 * When true, the constructor keeps a fixed directory text and uses an empty panel list instead
	 * of reading the application context.
	 */
	boolean debug = false;
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The main panel. */
	private JPanel mainPanel;
	
	/** The next button. */
	private JButton nextButton;
	
	/** The component handle. */
	Map<IUIControl, Component> componentHandle = new HashMap<>();
	
	/** The validation OK. */
	boolean validationOK = true;

	/** The validation msg. */
	String validationMsg = null;
	
	/** The resource map. */
	ResourceMap resourceMap;
	
	/**
	 * Instantiates a new product input page.
	 *
	 * @param application
	 *            the fix application
	 */
	public ProductInputPage(final IFixApplication application) {
		super(application);

		/* Last column index on a line before wrapping to a new line */
		final int wrapVal = 3;
		// Set when a new line panel is started, so the first label on that line gets a leading
		// spacer label; it is cleared as soon as that spacer is added.
		boolean wrapped = false;

		Collection<IProductPanel> lstPanels = null;
		// Kept only when debug is true; otherwise it is replaced by the context's absolute install
		// directory path.
		String strInstallDir = "install dire here";
		final AppContext context = application.getContext();

		/* Desired size of input fields */
		final Dimension dimSmall = new Dimension(43, 22);
		// These sizes are applied as both minimum and preferred size according to the control's
		// SizeHint; a field with any other hint keeps its default Swing size.
		final Dimension dimMedium = new Dimension(95, 22);
		final Dimension dimLarge = new Dimension(295, 22);

		/* Build the frame layout */
		initComponents();

		/* Display the installation directory */
		if (!debug) {
			strInstallDir = context.getInstallDirectory().getAbsolutePath();
		}

		// labelInstallDir is created inside initComponents, so that call must run before this line
		// or the label is still null here.
		labelInstallDir.setText("<html>Installation Directory: " + strInstallDir + "</html>");

		/*
		 * Get the product panels and their input controls and create the UI controls.
		 */
		if (debug) {
			lstPanels = new ArrayList<IProductPanel>();
		} else {
			lstPanels = context.getPanels();
		}

		// The row count is the number of all panels in the context, including those skipped below
		// for noUI. With zero columns, GridLayout derives the column count from the component
		// count, so each product panel lands in its own row.
		mainPanel.setLayout(new GridLayout(lstPanels.size(), 0));

		for (final IProductPanel panel : lstPanels) {

			/* Skip panels without user interface */
			if (panel.noUI()) {
				continue;
			}

			// Column of the last control placed on the current line, where -1 means the line is
			// still empty.
			int iCount = -1;
			// Grid row of the current line panel. Row 0 holds the title and row 1 the first line,
			// and each wrap increments this before use, so the second line takes row 3 and the
			// third takes row 4.
			int iLineCount = 2;

			JPanel productPanel = new JPanel();
			productPanel.setLayout(new GridBagLayout());

			JLabel panelLabel = new JLabel(panel.getPanelTitle());
			panelLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

			JSeparator productPanelSeparator = new JSeparator(SwingConstants.HORIZONTAL);

			JPanel pnlTitle = new JPanel(new GridBagLayout());

			// Title row: the label sits at the left without stretching, and the separator in the
			// next column has weightx 1, so it fills the remaining width.
			pnlTitle.add(panelLabel,
					new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(5, 5, 5, 5), 0, 0));

			pnlTitle.add(productPanelSeparator,
					new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
							new Insets(5, 5, 5, 5), 0, 0));

			// The title spans wrapVal + 1 columns, which is four, the same as the number of
			// controls allowed on one line.
			productPanel.add(pnlTitle, new GridBagConstraints(0, 0, wrapVal + 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			JPanel pnlLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
			productPanel.add(pnlLine, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			Collection<IProductInput> inputs = panel.getProductInputs();

			// Inputs whose control is null get no component and no map entry, so the later lookups
			// in componentHandle return null and those inputs are skipped there too.
			for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {

				final IProductInput productInput = (IProductInput) iterator.next();
				final IUIControl control = productInput.getUIControl();

				/* No user interface */
				if (control == null) {
					continue;
				}

				// Wrap trace with wrapVal 3: the first four controls move iCount from -1 to 0, 1,
				// 2 and 3 on the first line. The fifth finds iCount equal to 3, so it resets
				// iCount to 0, sets wrapped and starts a new line panel in row 3.
				if (iCount != wrapVal) {
					iCount++;
				} else {
					wrapped = true;
					iCount = 0;
					iLineCount++;
					pnlLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
					productPanel.add(pnlLine, new GridBagConstraints(0, iLineCount, 1, 10, 1, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}

				// Each label is added before its field, so on every line a field follows its own
				// label.
				JLabel label = new JLabel(control.getLabelGUI());
				label.setFont(new Font("SansSerif", Font.PLAIN, 12));
				
				if(wrapped) {
					pnlLine.add(new JLabel(" "));
					pnlLine.add(label);
					wrapped=false;
				}
				else {
					pnlLine.add(label);	
				}

				// Each branch sizes its component by SizeHint and stores it in componentHandle.
				// That map is the only way Next, validateCredentials and onWindowOpen find the
				// field belonging to a control.
				if (control.getType().equals(IUIControl.Type.TEXTBOX)) {

					label.setFont(new Font("SansSerif", Font.PLAIN, 12));
					final JTextField textField = new JTextField(productInput.getValue());
					textField.setFont(new Font("SansSerif", Font.PLAIN, 12));

					if (control.getSizeHint().equals(IUIControl.SizeHint.SMALL)) {
						textField.setMinimumSize(dimSmall);
						textField.setPreferredSize(dimSmall);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.MEDIUM)) {
						textField.setMinimumSize(dimMedium);
						textField.setPreferredSize(dimMedium);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.LARGE)) {
						textField.setMinimumSize(dimLarge);
						textField.setPreferredSize(dimLarge);
					}
					componentHandle.put(control, textField);
					pnlLine.add(textField);

				} else if (control.getType().equals(IUIControl.Type.PASSWORDBOX)) {

					// The password field starts with the input's stored value, just as the text
					// field does.
					final JPasswordField passwordField = new JPasswordField(productInput.getValue());
					label.setFont(new Font("SansSerif", Font.PLAIN, 12));

					if (control.getSizeHint().equals(IUIControl.SizeHint.SMALL)) {
						passwordField.setMinimumSize(dimSmall);
						passwordField.setPreferredSize(dimSmall);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.MEDIUM)) {
						passwordField.setMinimumSize(dimMedium);
						passwordField.setPreferredSize(dimMedium);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.LARGE)) {
						passwordField.setMinimumSize(dimLarge);
						passwordField.setPreferredSize(dimLarge);
					}
					componentHandle.put(control, passwordField);
					pnlLine.add(passwordField);

				} else if (control.getType().equals(IUIControl.Type.CHECKBOX)) {

					final JCheckBox checkField = new JCheckBox();
					final String value = productInput.getValue();

					// Only the exact value "Y" checks the box; null or any other value leaves it
					// unchecked. Next later writes back "Y" or "N".
					if (value != null && value.equals("Y")) {
						checkField.setSelected(true);
					} else {
						checkField.setSelected(false);
					}
					checkField.setFont(new Font("SansSerif", Font.PLAIN, 12));
					componentHandle.put(control, checkField);
					pnlLine.add(checkField);
				} else if (control.getType().equals(IUIControl.Type.COMBOBOX)) {

					// A COMBOBOX control is cast to IUIComboBox, and its list items become the
					// combo box model.
					final IUIComboBox comboControl = (IUIComboBox) control;
					final JComboBox<String> comboBox = new JComboBox<String>(
							comboControl.getListItems().toArray(new String[0]));
					label.setFont(new Font("SansSerif", Font.PLAIN, 12));
					// Editability is applied before the preset item is selected.
					comboBox.setEditable(comboControl.isEditable());
					// JComboBox ignores setSelectedItem for a value that is not in the list of a
					// non-editable box, but accepts any value when the box is editable. Setting
					// editability first therefore lets a preset value outside the list show in an
					// editable box.
					comboBox.setSelectedItem(comboControl.getSelectedItem());
					if (control.getSizeHint().equals(IUIControl.SizeHint.SMALL)) {
						comboBox.setMinimumSize(dimSmall);
						comboBox.setPreferredSize(dimSmall);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.MEDIUM)) {
						comboBox.setMinimumSize(dimMedium);
						comboBox.setPreferredSize(dimMedium);
					} else if (control.getSizeHint().equals(IUIControl.SizeHint.LARGE)) {
						comboBox.setMinimumSize(dimLarge);
						comboBox.setPreferredSize(dimLarge);
					}
					componentHandle.put(control, comboBox);
					pnlLine.add(comboBox);
				}		
			} /* End of input iterator */	
			// The finished product panel becomes one row of mainPanel's grid.
			mainPanel.add(productPanel);
		} /* End of PanelIterator */
		toFront();
	}

	/**
	 * Inits the components.
	 */
	private void initComponents() {

		Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("Software AG Update Manager"), this, BeanProperty.create("title"));

		/* Resource map for the page resources */
		final org.jdesktop.application.Application appInstance = Application.getInstance(UpdateManagerApplication.class);
		// Resource map for this class, taken from the application instance's context. It supplies
		// the banner icon and the frame icon.
		final ResourceMap resourceMap = appInstance.getContext().getResourceMap(ProductInputPage.class);

		mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));

		final Container contentPane = getContentPane();
		// Content pane rows: 0 banner, 1 install directory label, 2 product panels, 3 separator, 4
		// buttons. Only row 2 has weighty set, so it takes any extra height.
		contentPane.setLayout(new GridBagLayout());

		/* Banner label */
		final JLabel bannerLabel = new JLabel();
		bannerLabel.setIcon(resourceMap.getIcon("bannerLabel.icon"));
		setIconImage(resourceMap.getImageIcon("iconImage").getImage());

		/* Info label */
		final JLabel infoLabel = new JLabel(
				"<html>" + Messages.ProductInputPage_info_label + "</html>");
		infoLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

		/* Installation directory label */
		labelInstallDir = new JLabel("Installation Directory:");
		labelInstallDir.setFont(new Font("SansSerif", Font.PLAIN, 12));

		/* Back button */
		final JButton backButton = new JButton();
		backButton.setText(Messages.ProductInputPage_BackButton_text);
		backButton.addActionListener(this::backButtonActionPerformed);
		backButton.setFont(new Font("SansSerif", Font.PLAIN, 12));

		/* Cancel button */
		final JButton cancelButton = new JButton();
		cancelButton.setText(Messages.ProductInputPage_CancelButton_text);
		cancelButton.addActionListener(e -> cancelButtonActionPerformed());
		cancelButton.setFont(new Font("SansSerif", Font.PLAIN, 12));

		/* Next button */
		nextButton = new JButton();
		nextButton.setText(Messages.ProductInputPage_NextButton_text);
		nextButton.addActionListener(this::nextButtonActionPerformed);
		nextButton.setFont(new Font("SansSerif", Font.PLAIN, 12));

		final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setPreferredSize(new Dimension(600, 5));
		separator.setBounds(10, 595, separator.getPreferredSize().width, separator.getPreferredSize().height);
		bannerLabel.setBounds(0, 0, bannerLabel.getPreferredSize().width, bannerLabel.getPreferredSize().height);

		final JPanel pnlLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlLogo.add(bannerLabel);
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		pnlLogo.setBounds(0, 0, 632, 685);

		contentPane.add(pnlLogo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		backButton.setBounds(380, 615, backButton.getPreferredSize().width, backButton.getPreferredSize().height);
		nextButton.setBounds(455, 615, nextButton.getPreferredSize().width, nextButton.getPreferredSize().height);
		cancelButton.setBounds(530, 615, cancelButton.getPreferredSize().width, cancelButton.getPreferredSize().height);

		final FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 5, 5);
		layout.setAlignment(FlowLayout.RIGHT);

		final JPanel pnlButtons = new JPanel(layout);

		// Buttons are right-aligned in the order Back, Next, Cancel.
		pnlButtons.add(backButton);
		pnlButtons.add(nextButton);
		pnlButtons.add(cancelButton);

		contentPane.add(labelInstallDir, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		final JPanel customPanels = new JPanel(new GridBagLayout());

		customPanels.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// An empty filler with weighty 1 takes the leftover height, which keeps mainPanel pressed
		// to the top instead of stretched.
		customPanels.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		contentPane.add(customPanels, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		contentPane.add(separator, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		contentPane.add(pnlButtons, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 5), 0, 0));

		setIconImage(resourceMap.getImageIcon("iconImage").getImage());
		// JFrame delivers windowClosing to its listeners before it applies the default close
		// operation, so application.close() below runs before the exit.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent windowEvent) {
				application.close();
			}
		});

		// The minimum size matches the bounds given to the logo panel.
		setMinimumSize(new Dimension(632, 685));
		setResizable(true);
	}

	/**
	 * Next button action performed.
	 *
	 * @param evt
	 *            the evt
	 */
	private void nextButtonActionPerformed(final java.awt.event.ActionEvent evt) {

		/* Validate user credentials */
		if (!validateCredentials()) {

			/* If silent install, exit the program */
			if (application.isSilentInstall()) {
				// In silent installs a failed required field ends the UI application. Interactive
				// users have already seen the dialog from errorForCredentials and stay on this
				// page.
				shutdownUIApp();
			}
			return;
		}

		/* Set input values for all fields */
		for (final IProductPanel panel : application.getContext().getPanels()) {

			// Each field's current value is copied back into its product input before the panel is
			// validated.
			final Collection<IProductInput> inputs = panel.getProductInputs();

			for (final Iterator iterator = inputs.iterator(); iterator.hasNext();) {
				final IProductInput iProductInput = (IProductInput) iterator.next();
				final IUIControl control = iProductInput.getUIControl();


				// The password branch must come first: JPasswordField extends JTextField, so the
				// JTextField branch would otherwise catch it.
				if (componentHandle.get(control) instanceof JPasswordField) {

					final JPasswordField field = (JPasswordField) componentHandle.get(control);
					iProductInput.setValue(new String(field.getPassword()));

				} else if (componentHandle.get(control) instanceof JTextField) {

					final JTextField field = (JTextField) componentHandle.get(control);
					iProductInput.setValue(field.getText());

				} else if (componentHandle.get(control) instanceof JCheckBox) {

					final JCheckBox field = (JCheckBox) componentHandle.get(control);

					if (field.isSelected()) {
						iProductInput.setValue("Y");
					} else {
						iProductInput.setValue("N");
					}
				} else if (componentHandle.get(control) instanceof JComboBox) {

					final JComboBox field = (JComboBox) componentHandle.get(control);
					// For an editable combo box the selected item can be text the user typed, not
					// only a list entry.
					iProductInput.setValue(field.getSelectedItem().toString());
				}
			}

			// A new progress dialog is created for each panel.
			final ProgressBarDialog panelGUIMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);

			// When the action is CREATE_SCRIPT, panel validation is skipped and the panel counts
			// as passed.
			if (application.getContext().getAction() == AppAction.CREATE_SCRIPT) {
				validationOK = true;
			} else { 
				// Background validation of this panel. The listener copies the outcome into
				// validationOK and validationMsg once the worker reaches DONE.
				final SwingWorker<AppResponse, String> worker = validateProductPanel(panel, panelGUIMonitor);

				worker.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent e) {

						if (e.getPropertyName().equals("state")) {

							final SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
							/* Task done */
							if (state == SwingWorker.StateValue.DONE) {
								AppResponse response;
								try {
									// get() rethrows a failure of the task as an exception, which
									// the catch below turns into a failed validation.
									response = worker.get();
									final IStatus a_status = response.getStatus();

									if (a_status.isOK()) {
										validationOK = true;
									} else {
										validationOK = false;
										validationMsg = a_status.getMessage();
										
										/*
										 * Pass the detailed error message to the status page.
										 */
										if(application.getContext().isSilentInstall()) {
											// Only silent installs record the detailed error here,
											// for the status page; interactive runs get the dialog
											// shown after the loop.
											CoreUtil.markDetailedError(new Status(IStatus.ERROR,
														"com.zallador.fixinstall.core",
													    "Failed validation for product input panel"),-1);
										}
									}
								} catch (final Exception ex) {
									// If the worker fails or is interrupted, the validation fails
									// with the exception's message.
									validationOK = false;
									validationMsg = ex.getMessage();
									logger.error(ex.getMessage(), ex);
								}
							}
							/* Update progress */
						} else if (e.getPropertyName().equals("progress")) {

							final Integer progress = (Integer) e.getNewValue();
							// Each progress event pushes the worker's percentage into the monitor
							// and turns on its percentage text.
							panelGUIMonitor.setValue(progress);
							panelGUIMonitor.setStringPainted(true);
						}
					}
				});

				/* Start the thread and display the GUI monitor */
				worker.execute();
				panelGUIMonitor.setVisible(true);
			}

			// The first failing panel shows an error dialog and ends the handler, so later panels
			// are neither copied nor validated and the page stays open.
			if (!validationOK) {
				displayDialog(new String[] { "Error - " + validationMsg });
				return;
			}
		}

		/* Check if next fix application has product input panels to render */
		boolean moreUserInputRequired = false;
		// Walks the application chain through nextApp().getApplication() until it returns null.
		// The first application with a non-empty panel list stops the walk, and temp then refers
		// to it.
		IFixApplication temp = application.nextApp().getApplication();
		while (temp != null) {

			final AppResponse.Panels response = temp.getProductPanels();

			final Collection<IProductPanel> panels = response.getPanels();

			if (!panels.isEmpty()) {
				moreUserInputRequired = true;
				break;
			}

			/* Get the next application */
			temp = temp.nextApp().getApplication();
		}

		if (moreUserInputRequired) {
			// The new page is built for the application that was found; showNextFrame then hides
			// this frame.
			showNextFrame(new ProductInputPage(temp));
		} else {
			/* Switch back to main application */
			application = application.mainApp();
			// From here on, this page's application field refers to the main application, and the
			// dialogs it raises are routed through openAppDialog.
			application.registerDialogListener(new IFixDialogListener() {
				@Override
				public IFixDialog.Response onDialog(final IFixDialog dialog) {
					return openAppDialog(dialog);
				}
			});

			final ProgressBarDialog guiMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);
			final AppContext context = application.getContext();

			// The fix tree worker is only created here; it starts below, after any shutdown
			// confirmation.
			final SwingWorker<AppResponse.ProcessedTree, String> worker = processFixTree(guiMonitor);

			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent e) {

					if (e.getPropertyName().equals("state")) {

						final SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
						/* Task done */
						if (state == SwingWorker.StateValue.DONE) {
							AppResponse.ProcessedTree a_response;
							try {
								a_response = worker.get();
								final IStatus a_status = a_response.getStatus();

								if (a_status.isOK()) {

									// A successful status opens FinishPage with the processed tree
									// and ends the handler.
									showNextFrame(new FinishPage(application, a_response));
									return;
								}
								// A cancelled run returns quietly, with no dialog or shutdown.
								if (a_status.getSeverity() == IStatus.CANCEL) {
									return;
								}

								// Silent runs act on the status code: code 0 records a detailed
								// error and shuts the UI down, and code 1 shows the message.
								// Interactive runs always show the message, with a stack dump
								// appended when isSagInternalTesting returns true.
								if(context.isSilentInstall()) {
									if (a_status.getCode() == 0) {
										if(!a_status.isOK()) {
											CoreUtil.markDetailedError(new Status(IStatus.ERROR,
													"com.zallador.fixinstall.core",
												    "Product input page failed for process fix tree"),-1);
										}
										shutdownUIApp();
									} else if (a_status.getCode() == 1) {
										if (isSagInternalTesting()) {
											final String strExtraInfo = dumpStackTrace(a_status);
											displayDialog(new String[] { a_status.getMessage() + strExtraInfo });
										} else {
											displayDialog(new String[] { a_status.getMessage() });
										}
									}
								} else {
									if (isSagInternalTesting()) {
										final String strExtraInfo = dumpStackTrace(a_status);
										displayDialog(new String[] { a_status.getMessage() + strExtraInfo });
									} else {
										displayDialog(new String[] { a_status.getMessage() });
									}
								}
							} catch (final Exception ex) {
								// A worker failure is only logged, so the page stays as it is.
								logger.error(ex.getMessage(), ex);
							}
						}
						/* Update progress */
					} else if (e.getPropertyName().equals("progress")) {

						final Integer progress = (Integer) e.getNewValue();
						guiMonitor.setValue(progress);
						guiMonitor.setStringPainted(true);
					}
				}
			});

			/* For install and uninstall ask for shutdown confirmation first */
			final ProvisionAction provisionAction = application.getContext().getProvisionAction();

			// For INSTALL and UNINSTALL the worker runs only when the shutdown dialog returns OK.
			// Any other answer returns before the worker starts or the monitor is shown.
			if ((provisionAction == ProvisionAction.INSTALL) || (provisionAction == ProvisionAction.UNINSTALL)) {

				final IFixDialog.Response shutdownResponse = application.openDialogForShutdown();
				if (shutdownResponse != IFixDialog.Response.OK) {
					return;
				}
				worker.execute();
			} else {
				/* Start the thread and display the GUI monitor */
				worker.execute();
			}
			guiMonitor.setVisible(true);
		}
	}

	/**
	 * The next page is centered on screen and shown, then this frame is hidden and the new page
	 * adjusts itself to a visible location.
	 */
	private void showNextFrame(UpdateManagerAbstractClass page) {
		page.setLocationRelativeTo(null);
		page.setVisible(true);
		this.setVisible(false);
		page.adjustFrameToVisibleLocation();
	}

	/**
	 * Validate credentials.
	 *
	 * @return true, if successful
	 */
	private boolean validateCredentials() {

		// Returns false at the first empty required field, checking all panels in order, so only
		// one message is shown at a time.
		for (final IProductPanel panel : application.getContext().getPanels()) {

			final Collection<IProductInput> inputs = panel.getProductInputs();

			for (final Iterator iterator = inputs.iterator(); iterator.hasNext();) {

				final IProductInput iProductInput = (IProductInput) iterator.next();
				final IUIControl control = iProductInput.getUIControl();
				final String errorMsg = iProductInput.getErrorMessage();

				// A password is empty only when it equals "" exactly, while text fields are
				// trimmed, so a text field of spaces counts as empty. Nullable controls skip both
				// checks, and checkboxes and inputs without a component are never checked.
				if (componentHandle.get(control) instanceof JPasswordField) {

					final JPasswordField field = (JPasswordField) componentHandle.get(control);

					if ((!control.isNullable()) && (String.valueOf(field.getPassword()).equals(""))) {
						return errorForCredentials(errorMsg);
					}
				} else if (componentHandle.get(control) instanceof JTextField) {

					final JTextField field = (JTextField) componentHandle.get(control);

					if ((!control.isNullable()) && (field.getText().trim().equals(""))) {
						return errorForCredentials(errorMsg);
					}
				} else if (componentHandle.get(control) instanceof JComboBox) {

					final IUIComboBox comboControl = (IUIComboBox) control;
					final JComboBox field = (JComboBox) componentHandle.get(control);

					// A non-editable combo box fails when nothing is selected (index -1). An editable
					// combo box fails when its text is missing or blank after trimming. Nullability is not
					// consulted for combo boxes.
					if ((comboControl.isEditable() && ((field.getSelectedItem() == null)
							|| field.getSelectedItem().toString().trim().equals("")))
							|| (!comboControl.isEditable() && (field.getSelectedIndex() == -1))) {

						return errorForCredentials(errorMsg);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Error for credentials.
	 *
	 * @param errorMsg
	 *            the error msg
	 * @return always false
	 */
	private boolean errorForCredentials(final String errorMsg) {

		// Silent runs log the message and record it as a detailed error with code 50; interactive
		// runs show it in a dialog. The method always returns false, so callers can return its
		// result directly.
		if (application.isSilentInstall()) {
			logger.error(errorMsg);
			
			/*
			 * Pass the detailed error message to the status page.
			 */
			CoreUtil.markDetailedError(new Status(IStatus.ERROR,
						"com.zallador.fixinstall.core",
					   errorMsg),50);
		} else {
			displayDialog(new String[] { errorMsg });
		}
		return false;
	}

	/**
	 * Does nothing in interactive runs. In silent runs it copies each input's stored value into
	 * its field, then queues a click on Next.
	 */
	@Override
	public void onWindowOpen() {

		if (!application.isSilentInstall()) {
			return;
		}

		String errmessage = null;

		for (final IProductPanel panel : application.getContext().getPanels()) {

			final Collection<IProductInput> inputs = panel.getProductInputs();

			for (final Iterator iterator = inputs.iterator(); iterator.hasNext();) {
				final IProductInput iProductInput = (IProductInput) iterator.next();
				
				// Any input with a null value stops the silent run at once, even an input with no
				// UI control: the error is recorded and logged, and the UI shuts down.
				if(iProductInput.getValue() == null) {
					errmessage = iProductInput.getErrorMessage();
					
				/*
				 * Pass the detailed error message to the status page.
				 */
					CoreUtil.markDetailedError(new Status(IStatus.ERROR,
								"com.zallador.fixinstall.core",
							    errmessage),-1);

					logger.error(errmessage);
					shutdownUIApp();
					return;
				}
				
				final IUIControl control = iProductInput.getUIControl();

				// As in the Next handler, the password check must come before the JTextField check
				// because of the subclass relationship.
				if (componentHandle.get(control) instanceof JPasswordField) {

					final JPasswordField passwordField = (JPasswordField) componentHandle.get(control);
					passwordField.setText(iProductInput.getValue());

				} else if (componentHandle.get(control) instanceof JTextField) {

					final JTextField textField = (JTextField) componentHandle.get(control);
					textField.setText(iProductInput.getValue());

				} else if (componentHandle.get(control) instanceof JComboBox) {

					final JComboBox comboField =  (JComboBox) componentHandle.get(control);
					
					// An empty combo value is replaced by a fixed default, which is stored back
					// into the input and then selected.
					if(iProductInput.getValue().equals("")) {
						iProductInput.setValue("127.0.0.1");
					}
					comboField.setSelectedItem(iProductInput.getValue());	
				}
			}
		}

		// When the system property ErrorFlag is "true", the silent run stops here, after the
		// fields have been filled.
		if ("true".equals(System.getProperty("ErrorFlag"))) {
			logger.error(errmessage);
			shutdownUIApp();
			return;
		}
		
		// Both tasks are queued on the event thread in order: a repaint, then a programmatic Next
		// click, which runs the same checks and validation as a user click on the values just
		// filled in.
		SwingUtilities.invokeLater(this::repaint);
		SwingUtilities.invokeLater(() -> nextButton.doClick());
	}

	/**
	 * Gets the GUI monitor.
	 *
	 * @param title
	 *            the title
	 * @return the GUI monitor
	 */
	private ProgressBarDialog getGUIMonitor(final String title) {
		// Each call creates a new dialog owned by this frame. It stays indeterminate until
		// progress events arrive, and its close button does nothing, so it cannot be dismissed by
		// closing the window.
		final ProgressBarDialog guiMonitor = new ProgressBarDialog(this, title);
		guiMonitor.setIndeterminate(true);
		guiMonitor.setLocationRelativeTo(getRootPane());
		guiMonitor.setFont(new Font("SansSerif", Font.BOLD, 13));
		guiMonitor.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		return guiMonitor;
	}

	/**
	 * The main method.
	 *
	 * @param args
	 *            the arguments
	 */
	public static void main(final String[] args) {
		// Creates the application named "app_gui" and opens this page for it directly.
		final AppResponse.Application response = FixApplicationImpl.createApp("app_gui");
		final ProductInputPage pg = new ProductInputPage(response.getApplication());
		pg.setVisible(true);
	}

	/* variables declaration */
	private JLabel labelInstallDir;
}
