/*
 * The closing page of a revert, reached with a processed fix tree. It shows one of two instruction
 * texts: a success text when no fix entry reports a failed provision result, and otherwise a
 * failure text whose link opens the summary log. Below that it shows the fully expanded tree with
 * failed entries in bold, a button that copies the tree as text, and a Close button. Back and Next
 * are replaced by null. Close reuses the action listeners of the base class's cancel button.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class RevertFinishPage extends RevertAbstractPage {

    private static final long serialVersionUID = 1L;

    public RevertFinishPage(IFixApplication app, AppResponse.ProcessedTree response) {
        super(app);
        try {
            // The tree is stored first because createInstructions and createTree read it back
            // through getFixTree().
            setFixTree(response.getFixTree());
            setHasHomeButton(true);
            initComponents();
        } catch(IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected Component createComponentsPanel() {
        final JPanel pnlComponents = new JPanel(new java.awt.GridBagLayout());
        pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Row 0 holds the instructions across both columns with weighty 0.1. Row 1 holds the tree
        // with weighty 0.9, so it takes most of the extra height. Row 2 holds the copy button on
        // the left.
        pnlComponents.add(createInstructions(), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(40, 5, 0, 5), 0, 0));

        pnlComponents.add(createTree(), new java.awt.GridBagConstraints(0, 1, 2, 1, 0.0, 0.9,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 0, 5), 0, 0));
        pnlComponents.add(createCopyToClipboardButton(), new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new java.awt.Insets(5, 5, 0, 0), 0, 0));

        return pnlComponents;
    }

    protected JButton createCopyToClipboardButton() {
        final JButton button = new JButton();
        button.setFont(resourceMap().getFont("DefaultFont"));
        GuiUtils.setCertainButtonSize(button, new Dimension(150, 32));
        button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR));
        button.setText(resourceMap().getString("copyToClipboard.text"));
        // The text is produced at click time, so it reflects the tree as it is when the button is
        // pressed.
        button.addActionListener(e -> copyToClipboard(getFixTree().toFormattedString()));
        return button;
    }

    private Component createInstructions() {
        final JTextPane text = new JTextPane();
        text.setEditable(false);
       text.setContentType("text/html"); 
        text.setFont(new java.awt.Font(Messages.FontName, java.awt.Font.PLAIN, 12));
        // Only entry nodes are checked, and a null result counts as success. For example, results
        // OK, null and failed give false, while an empty tree gives true, because allMatch on an
        // empty stream is true.
        boolean res = getFixTree().getIndexedNodes().stream().filter(s -> s instanceof IFixEntryNode).map(s -> (IFixEntryNode)s).map(IFixEntryNode::getProvisionResult).allMatch(s -> s == null || s.isOK());
        if (res) {
            text.setText(super.formatResource("finishInstrSuccess.text", getSeletedSession()));
        } else {
            // The failure text also receives the summary log location, which the hyperlink
            // listener below opens.
            text.setText(super.formatResource("finishInstrFail.text",getSeletedSession(),  CoreUtil.getSumLogLocation()));

            // Any activated link opens the same summary log file with the desktop's default
            // handler. Where Desktop is unsupported, clicking does nothing.
            text.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().open(new File(CoreUtil.getSumLogLocation()));
                        }
                    } catch (IOException ex) {
                        logger.error(ex.getLocalizedMessage(), ex);
                    }
                }
            });

        }

        return text;
    }

    @Override
    protected JButton createBackButton() {
        // This page offers no Back step, so null is returned in place of a button.
        return null;
    }

    @Override
    protected javax.swing.JButton createNextButton() {
        return null;
    }

    @Override
    protected javax.swing.JButton createCancelButton() {
        final JButton cancel = new javax.swing.JButton();
        cancel.setName(Messages.CloseButton);
        cancel.setText(Messages.CloseButton);
        cancel.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        GuiUtils.setButtonSize(cancel);
        cancel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR));
        cancel.setBounds(432, 610, cancel.getPreferredSize().width, cancel.getPreferredSize().height);
        // Every listener of a freshly built base cancel button is copied onto this button, so
        // Close runs the same handling; the base button itself is discarded.
        Stream.of(super.createCancelButton().getActionListeners()).forEach(cancel::addActionListener);
        return cancel;
    }

    private JScrollPane createTree() {
        return createImmutableTree(tree -> {
            final IFixTree fixTree = getFixTree();
            tree.setModel(new SelectedFixTreeModel(fixTree));
            tree.setCellRenderer(new FixesCellRenderer());

            // getRowCount is read again on each pass, and expanding a row adds its children below
            // it, so nested levels are expanded as well.
            for (int i = 0; i < getJTree().getRowCount(); i++) {
                getJTree().expandRow(i);
            }
            return fixTree;
        });

    }

    private class FixesCellRenderer extends FixTreeBolder {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean isNodeBold(IFixEntryNode node) {
            // A null result is not bolded, which matches the rule in createInstructions that a
            // null result counts as success.
            return node.getProvisionResult() != null && !node.getProvisionResult().isOK();
        }
    }

    @Override
    protected AutoBinding<?, Object, ?, Object> createBinding() {
        // Binds the page's title property, read-write, to a constant EL expression.
        return Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("Acme Patch Console"), this, BeanProperty.create("title"));
    }
}
