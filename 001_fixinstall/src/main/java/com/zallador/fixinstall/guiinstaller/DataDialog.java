package com.zallador.fixinstall.guiinstaller;

/**
 * Overrides JDialog to create a dialog to show fix data.
 *
 *
 */
public class DataDialog extends javax.swing.JDialog {

	private javax.swing.JTextArea txtData;
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form DataDialog
	 */
	public DataDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// This constructor leaves always-on-top and the title at their defaults.
		txtData.setEditable(false);

	}

	public DataDialog(java.awt.Frame parent, boolean modal, String title) {
		super(parent, modal);
		initComponents();
		// Stays on top only when modal.
		this.setAlwaysOnTop(modal);
		this.setTitle(title);
	}

	/**
	 * This method is called from within the constructor to initialize the dialog.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		javax.swing.GroupLayout layout;
		javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
		txtData = new javax.swing.JTextArea();
		txtData.setEditable(false);

		setResizable(true);
		// The screen size caps the maximum size so the resizable dialog cannot grow past the
		// display.
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		setMaximumSize(screenSize);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setName("Form");

		jScrollPane1.setName("jScrollPane1");

		txtData.setColumns(20);
		txtData.setRows(5);
		txtData.setName("txtData");
		jScrollPane1.setViewportView(txtData);

		layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The scroll pane prefers 763x433 and may grow without limit up to the maximum size.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 763, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	public void setTxtData(String text) {
		this.txtData.setText(text);
	}

	/**
	 * Moves the caret back to the start when the text is longer than ten
	 * characters.
	 */
	public void resetScrollBar() {
		// Text of 10 characters or fewer leaves the caret where it is. Longer text scrolls back to
		// the start.
		if (this.txtData.getText() != null && this.txtData.getText().length() > 10) {
			this.txtData.setCaretPosition(0);
		}
	}
}
