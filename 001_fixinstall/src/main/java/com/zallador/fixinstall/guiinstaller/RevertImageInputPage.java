/*
 * A revert page that asks the user for an image file before the revert can run. It shows
 * instructions, a path field with a Browse button, the selected fix tree fully expanded, and a
 * copy-to-clipboard button. The Next button is relabelled as the revert action. On click, the
 * typed path is written into the "imageFile" user input and validated with the context's action
 * set to INSTALL_IMAGE. The action is then put back to REVERT, and the page either shows the
 * validation message or asks for confirmation and starts the processing worker. When an
 * image-required response arrives, onImageRequired swaps in the response's tree and repopulates
 * the existing JTree.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class RevertImageInputPage extends RevertAbstractPage {
    private static final long serialVersionUID = 1L;
    /**
     * Returns "" until createImageInputPanel points it at the path field's getText. It is
     * transient because a lambda of a non-serializable interface cannot be serialized with the
     * page.
     */
    private transient Supplier<String> imagePath = () -> "";

    public RevertImageInputPage(IFixApplication app, AppResponse.ProcessedTree response) {
        super(app);
        try {
            super.setHasHomeButton(true);
            setFixTree(response.getFixTree());
            initComponents();
        } catch(Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected Component createComponentsPanel() {
        final javax.swing.JPanel pnlComponents = new javax.swing.JPanel(new java.awt.GridBagLayout());
        pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
        pnlComponents.add(createInstructions(), new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(50, 20, 0, 0), 0, 0));
        // The negative top inset pulls the input panel 20 pixels up toward the instructions.
        pnlComponents.add(createImageInputPanel(), new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 0.2, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(-20, 15, 0, 0), 0, 0));
        // The tree spans two columns and takes weighty 0.8, most of the spare height.
        pnlComponents.add(createTree(), new java.awt.GridBagConstraints(0, 2, 2, 1, 1.0, 0.8,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 0, 5), 0, 0));
        pnlComponents.add(createCopyToClipboardButton(), new java.awt.GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new java.awt.Insets(5, 5, 0, 0), 0, 0));

        return pnlComponents;
    }

    protected JButton createCopyToClipboardButton() {
        final JButton button = new JButton();
        button.setFont(resourceMap().getFont("DefaultFont"));
        GuiUtils.setCertainButtonSize(button, new Dimension(150, 32));
        button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR));
        button.setText(resourceMap().getString("copyToClipboard.text"));
        button.addActionListener(e -> copyToClipboard(getFixTree().toFormattedString()));
        return button;
    }

    @Override
    protected javax.swing.JButton createNextButton() {
        // Only the text of the base class's button changes; anything else the base class set on it
        // is kept.
        final JButton revert = super.createNextButton();
        revert.setText(resourceMap().getString("revertState.text"));
        return revert;
    }

    @Override
    protected void nextButtonActionPreformed(ActionEvent e) {
        //Validate before processing fixes
        application.getUserInput("imageFile").setValue(imagePath.get());
        // The action is switched only for this validation call, so that the inputs are validated
        // as for INSTALL_IMAGE.
        application.getContext().setAction(AppAction.INSTALL_IMAGE);

        final AppResponse status = application.validateUserInputs();

        // Restored before the status is checked, so the context is back in REVERT on both the
        // failure and the success paths.
        application.getContext().setAction(AppAction.REVERT);

        // A failed validation shows its message and leaves the user on this page to correct the
        // path.
        if (!status.getStatus().isOK()) {
            displayDialog(new String[] { status.getStatus().getMessage() });
            return;
        }
        // If the user declines the confirmation, nothing runs and the page stays as it is.
        if(!confirmRevert()) {
            return;
        }

        runProcessFixTreeWorker();
    }

    protected Component createInstructions() {
        final javax.swing.JTextPane text = new javax.swing.JTextPane();
        text.setEditable(false);
        text.setFont(new java.awt.Font(Messages.FontName, java.awt.Font.PLAIN, 12));
        // No content type is set, so the resource text is shown as plain text, unlike the HTML
        // instructions on the finish page.
        text.setText(resourceMap().getString("imageRequiredInstructions.text"));
        return text;
    }

    private Component createImageInputPanel() {
        final JLabel imagePathLabel = new javax.swing.JLabel();
        imagePathLabel.setText(Messages.ImageFileNameLabel);
        imagePathLabel.setFont(new java.awt.Font(Messages.FontName, java.awt.Font.PLAIN, 12));

        // 49 columns sets the field's preferred width; the grid still stretches it horizontally.
        final JTextField imagePathField = new JTextField(49);
        imagePathField.setFont(new java.awt.Font(Messages.FontName, java.awt.Font.PLAIN, 12));
        imagePathField.setUI(new DeliteTextFieldUI());
        imagePath = imagePathField::getText;

        // The field is prefilled with the context's image file as an absolute path, or left empty
        // when there is none.
        final File defaultImageFile = application.getContext().getImageFile();
        if (defaultImageFile != null)
            imagePathField.setText(defaultImageFile.getAbsolutePath());

        final JButton browseButton = new JButton();
        browseButton.setText(Messages.BrowseButton);
        browseButton.setFont(new java.awt.Font(Messages.FontName, java.awt.Font.PLAIN, 12));
        GuiUtils.setButtonSize(browseButton);
        browseButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR));
        browseButton.addActionListener(e -> installDirBrowseButtonActionPerformed(imagePathField));

        final JPanel pnlComponents = new javax.swing.JPanel(new java.awt.GridBagLayout());
        pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The label sits in row 0 and the field in row 1, column 0. The Browse button sits at
        // gridx 2 of row 1; column 1 is empty, so the button sits directly right of the field.
        pnlComponents.add(imagePathLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(15, 5, 0, 5), 0, 0));
        pnlComponents.add(imagePathField, new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 5, 0, 5), 0, 0));
        pnlComponents.add(browseButton, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new java.awt.Insets(5, 5, 0, 5), 0, 0));

        return pnlComponents;
    }

    private JScrollPane createTree() {
        return createImmutableTree(this::populateFixTree);
    }

    /**
     * Public so that onImageRequired can rebuild the model on the existing JTree. Each row is
     * expanded as the row count grows, so all levels open.
     */
    public IFixTree populateFixTree(JTree tree) {
        final IFixTree fixTree = getFixTree();
        tree.setModel(new SelectedFixTreeModel(fixTree));
        tree.setCellRenderer(new FixesCellRenderer());

        for (int i = 0; i < getJTree().getRowCount(); i++) {
            getJTree().expandRow(i);
        }
        return fixTree;
    }

    private class FixesCellRenderer extends FixTreeLabelLocalizer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Inner nodes keep the inherited font and get a zero-width border. Leaves are forced
            // to a plain font and get a 1-pixel border only while selected.
            if(!leaf) {
                this.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 0));
                return this;
            }
            setFont(getFont().deriveFont(Font.PLAIN));
            setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, sel? 1: 0));
            return this;
        }
    }

    private void installDirBrowseButtonActionPerformed(final javax.swing.JTextField imagePathTextField) {
        // FILES_ONLY limits the chooser to files, so a directory cannot be picked as the image.
        browseButtonActionPerformed(imagePathTextField, com.zallador.fixinstall.guiinstaller.resources.Messages.UserInputPage_5, javax.swing.JFileChooser.FILES_ONLY);
    }

    @Override
    protected void onImageRequired(AppResponse.ProcessedTree response) {
        // The new tree is stored before repopulating, because populateFixTree reads it through
        // getFixTree().
        setFixTree(response.getFixTree());
        populateFixTree(getJTree());
    }

    @Override
    protected AutoBinding<?, Object, ?, Object> createBinding() {
        return Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("Acme Patch Console"), this, BeanProperty.create("title"));
    }
}
