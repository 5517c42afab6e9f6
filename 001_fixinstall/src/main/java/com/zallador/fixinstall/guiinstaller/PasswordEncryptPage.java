/*
 * Page that encrypts a password typed twice. Two editable fields push their trimmed text into
 * password and confirmPassword through document listeners. The next button, relabelled Encrypt,
 * checks both values and asks the application to encrypt. The result goes to a read-only field
 * through displayEncPass and to the copy button through copyEncPass. displayEncPass stays null
 * until createEncryptedResult runs while the components panel is built.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;

public class PasswordEncryptPage extends RevertAbstractPage {
	
	private static final long serialVersionUID = 1L;
	
	private String password = "";
	private String confirmPassword = "";
	private transient Consumer<String> displayEncPass = null;
	/**
	 * Returns an empty string until an encryption succeeds, so copying earlier puts "" on the
	 * clipboard.
	 */
	private transient Supplier<String> copyEncPass = () -> "";

	public PasswordEncryptPage(IFixApplication application) {
		super(application);

		try {
			// The home-button flag is set before initComponents so the shared frame is built with
			// it.
			super.setHasHomeButton(true);
			initComponents();
		} catch (Exception e) {
			// Any failure while building components is only logged; the page object is still
			// created.
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected Component createComponentsPanel() {
		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
		pnlComponents.add(createPasswordInputFields(), new GridBagConstraints(0, 0, 1, 1, 1, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(80, 20, 0, 0), 0, 0));
		pnlComponents.add(createEncryptedResult(), new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		// The -45 top inset pulls the copy button 45 pixels up toward the result field. The 0.5,
		// 0.5 and 0.95 weights share spare height among the three rows.
		pnlComponents.add(createCopyToClipboardButton(), new GridBagConstraints(0, 2, 1, 1, 1, 0.95, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-45, 23, 0, 0), 0, 0));
		return pnlComponents;
	}

	/**
	 * @return JPanel
	 */
	private Component createPasswordInputFields() {
		// Two rows with a 20-pixel gap hold the password and confirmation panels.
		GridLayout layout = new GridLayout(2, 1);
		layout.setVgap(20);
		JPanel panel = new JPanel(layout);
		Component pass = passwordFieldCreator("Enter password to encrypt",
				mutPasswordField((String e) -> {
					password = e;
				}));
		Component rePass = passwordFieldCreator("Reenter password to encrypt",
				mutPasswordField((String e) -> {
					confirmPassword = e;
				}));
		panel.add(pass);
		panel.add(rePass);
		return panel;
	}
	
	private Component createEncryptedResult() {
		return passwordFieldCreator("Encrypted password is", 
				immutEcrPasswordField((JPasswordField field) -> {
					displayEncPass = field::setText;
				}));
	}

	/**
	 * @param onTextChange receives the trimmed field text after each insert or removal
	 * @return customization that attaches the listener to a password field
	 */
	private Consumer<JPasswordField> mutPasswordField(Consumer<String> onTextChange) {
		return (JPasswordField field) -> {
			// Text is trimmed, so a field holding only spaces yields "" and is treated as empty by
			// the Encrypt check.
			Runnable event = () -> onTextChange.accept(String.valueOf(field.getPassword()).trim());
			field.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					event.run();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					event.run();
				}
				
				// Left empty because attribute changes do not alter the text being tracked.
				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});
		};
	}
	
	/**
	 * Swaps the password UI set by passwordFieldCreator for DeliteTextFieldUI, makes the field
	 * read-only, then hands it to customize so the page can keep a reference.
	 */
	private Consumer<JPasswordField> immutEcrPasswordField(Consumer<JPasswordField> customize) {
		return (JPasswordField field) -> {
			field.setUI(new DeliteTextFieldUI());
			field.setEditable(false);
			customize.accept(field);
		};
	}

	/**
	 * Helper function to create password panel
	 * 
	 * @param lebelText password label
	 * @param customize customization applied to the created password field
	 * @return created password panel
	 */
	private Component passwordFieldCreator(String lebelText, Consumer<JPasswordField> customize) {
		JLabel passwordLabel = new JLabel();
		passwordLabel.setText(lebelText);
		passwordLabel.setFont(new Font(Messages.FontName, Font.PLAIN, 12));

		JPasswordField passwordField = new JPasswordField(45);
		passwordField.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		passwordField.setUI(new DelitePasswordFieldUI());
		// Customisation runs after the default font and UI are applied, so it can override them.
		customize.accept(passwordField);
		
		JPanel passwordPanel = new JPanel(new GridBagLayout());
		passwordPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

		passwordPanel.add(passwordLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));

		passwordPanel.add(passwordField, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		return passwordPanel;
	}

	@Override
	protected JButton createBackButton() {
		// Returning null makes the shared frame leave out the back button.
		return null;
	}

	@Override
	protected JButton createNextButton() {
		JButton btn = super.createNextButton();
		btn.setText("Encrypt");
		return btn;
	}

	@Override
	protected void nextButtonActionPreformed(ActionEvent e) {
		// Checks run in order: empty password, then an empty or different confirmation. For
		// example, "abc" with "abd" shows the mismatch message and nothing is encrypted.
		if (password.equals("")) {
			showDialog("Password is empty");
		} else if (confirmPassword.equals("") || !confirmPassword.equals(password)) {
			showDialog("Password doesn't match");
		} else {
			final String encPassword = application.encryptPassword(password);
			displayEncPass.accept(encPassword);
			// The result is captured in a new supplier, so the copy button copies this value until
			// the next successful encryption replaces it.
			copyEncPass = () -> encPassword;
		}
	}
	
	/**
	 * method to create <i>Copy to clipboard</i> button
	 *
	 * @return created button
	 */
	protected JButton createCopyToClipboardButton() {
		JButton button = new JButton();
		button.setFont(resourceMap().getFont("DefaultFont"));

		GuiUtils.setCertainButtonSize(button, new Dimension(150, 32));
		button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));

		button.setText("Copy to clipboard");
		button.addActionListener((ActionEvent e) -> {
			// The supplier is read at click time, so the latest encryption result is copied.
			copyToClipboard(copyEncPass.get());
		});

		return button;
	}

	@Override
	protected AutoBinding<?, Object, ?, Object> createBinding() {
		// Creates a read-write binding from an EL property on this page to the page's own title
		// property.
		return org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				org.jdesktop.beansbinding.ELProperty.create("Software AG Update Manager"), this,
				org.jdesktop.beansbinding.BeanProperty.create("title"));
	}

}
