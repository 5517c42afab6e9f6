/*
 * Shows a wizard page for reverting to an earlier installation session. The page has an
 * instruction header, a read-only fix tree with a caption, and a column with a session selector
 * and action buttons. Sessions come from the application's "availableSessions" parameter. Choosing
 * one stores it on the application as "selectedSession", updates the caption and reloads the tree.
 * The tree renderer greys entries when the chosen session is neither available nor current, and
 * the combo renderer sets the revert button's enabled state from each session it draws.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class RevertViewSessionsPage extends RevertAbstractPage {
    private static final long serialVersionUID = 1L;
    
    protected boolean validationOK;
    protected String validationMsg;
    /**
     * Holds the session chosen in the combo box. The tree renderer reads it through
     * isSelectedSessionAvailable on every paint.
     */
    private transient Session selectedSession; 
    /**
     * Starts as a no-op so that caption updates made before createTree points it at the caption
     * label's setText are silently dropped instead of failing.
     */
    private transient Consumer<String> treeLabel = (String str) -> {}; 
    
    public RevertViewSessionsPage(IFixApplication application) {
        super(application);
        try {
            // Errors while building components are logged, not thrown, so the page object is still
            // created even if its content is only partly built.
            initComponents();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Uses a GridBag with the instructions spanning both columns in row 0, then the tree in column
     * 0 and the buttons in column 1 on the same lower row. The tree row carries most of the
     * vertical weight, so extra height goes mainly to the tree.
     */
    @Override
    protected Component createComponentsPanel() {
        int line = 0;

        JPanel pnlComponents = new JPanel(new GridBagLayout());
        pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

        pnlComponents.add(createInstructions(),
                 new GridBagConstraints(0, line++, 2, 1, 1.00, 0.10, GridBagConstraints.CENTER,
                         GridBagConstraints.HORIZONTAL, new Insets(10, 10, 15, 10), 0, 0));
        
        // Moves from row 1 to row 4. The skipped rows hold no components, so GridBagLayout gives
        // them no height.
        line += 3;
        // The negative top inset pulls the tree panel 10 pixels up toward the instructions.
        pnlComponents.add(createTree(),
                new GridBagConstraints(0, line, 1, 2, 0.00, 1.00, GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL, new Insets(-10, 5, 0, 0), 0, 0));
        pnlComponents.add(createButtonsPanel(),
                new GridBagConstraints(1, line, 1, 1, 0.00, 0.00, GridBagConstraints.NORTH,
                        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        
        return pnlComponents;
    }

      /**
       * Places a 64-pixel info icon in column 0 and the instruction text in column 1. One
       * constraints object is reused with changed fields, which works because GridBagLayout copies
       * the constraints on each add.
       */
      private Component createInstructions() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        JLabel icon = new JLabel(new ImageIcon(RevertViewSessionsPage.class.getResource("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png")));
        icon.setMinimumSize(new Dimension(64, 64));
        
        JTextPane text = new JTextPane();
        text.setEditable(false);
        // The content type is set before setText so that the resource string is parsed as HTML
        // rather than shown as plain text.
        text.setContentType("text/html"); //$NON-NLS-1$
        text.setFocusable(false);
        text.setText(resourceMap().getString("intstruction.text")); //$NON-NLS-1$
        text.setMinimumSize(new Dimension(570, 100));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        constraints.insets = new Insets(0, 20, 0, 20);
        panel.add(icon, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 1;
        constraints.weightx = 0;
        constraints.insets = new Insets(0, 0, 0, 100);
        panel.add(text, constraints);
        
        return panel;
    }
    
    /**
     * This page creates no next button of its own. Moving on happens through the preview and
     * revert buttons in the side panel.
     */
    @Override
    protected JButton createNextButton() {
        return null;
    }

    @Override
    protected AutoBinding<?, Object, ?, Object> createBinding() {
        return Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("Software AG Update Manager"), this,
                BeanProperty.create("title")); //$NON-NLS-1$
    }
    
    /**
     * Fills a six-row grid with the session combo box, the preview and revert buttons, and three
     * readme buttons. The revert button is created first because the combo renderer needs it to
     * set its enabled state. The application parameter must be a Session array for the cast to
     * succeed.
     */
    private Component createButtonsPanel() {
        JButton revertState = createButton("revertState.text", e-> showNextFrame(new RevertPreviewPage(application, true))); //$NON-NLS-1$
        JComboBox<Session> box = new JComboBox<>((Session [])application.getSessionParam("availableSessions")); //$NON-NLS-1$
        // Seeds the selection from the combo's initial item, which is the first array element or
        // null for an empty array. The item listener added below fires only on later changes.
        this.selectedSession = (Session) box.getSelectedItem();
        box.setRenderer(new SessionRenderer(revertState, resourceMap().getString("currentSession.text")));  //$NON-NLS-1$
        box.addItemListener(this::onSessionChanged);
        JPanel pnlInfoButtons = new JPanel();
        GridLayout mgrGridLay = new GridLayout(6, 1);
        mgrGridLay.setVgap(10);
        pnlInfoButtons.setLayout(mgrGridLay);

        pnlInfoButtons.add(box);
        
        pnlInfoButtons.add(createButton("previewState.text",e-> showNextFrame(new RevertPreviewPage(application, false)))); //$NON-NLS-1$
        
        pnlInfoButtons.add(revertState);
        pnlInfoButtons.add(createButton("readmeButton.text", this::showReadme)); //$NON-NLS-1$
        pnlInfoButtons.add(createButton("saveReadmeButton.text", this::saveReadmeButtonActionPerformed)); //$NON-NLS-1$
        pnlInfoButtons.add(createButton("printReadmeButton.text", this::printReadmeButtonActionPerformed)); //$NON-NLS-1$
        return pnlInfoButtons;
    }
    
    
    /**
     * Acts only on SELECTED events, so the DESELECTED event for the previous item is ignored. The
     * caption is set before populateFixTree, so the empty-tree caption written there replaces it
     * when the tree has no entries.
     */
    private void onSessionChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                this.selectedSession = (Session)e.getItem();
                application.setSessionParam("selectedSession", this.selectedSession); //$NON-NLS-1$
                if(selectedSession.isCurrent() ) {
                    treeLabel.accept( super.formatResource("treeLabelCurrentState.text"));
                } else { 
                    treeLabel.accept( super.formatResource("treeLabel.text", this.selectedSession));
                }
                populateFixTree();    
            }
    }

    /**
     * The renderer asks for session availability through a method reference on every paint, so
     * greying follows later selection changes without replacing the renderer. populateFixTree runs
     * before treeLabel is bound, so its caption update has no effect here.
     */
    private Component createTree() {
        JScrollPane fixTreeScrollPane = createImmutableTree((JTree tree) -> {
            tree.setCellRenderer(new FixesCellRenderer( RevertViewSessionsPage.this::isSelectedSessionAvailable));
            return null;
        });
        populateFixTree();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel _tabel = new JLabel( super.formatResource("treeLabelCurrentState.text"));
        treeLabel = _tabel::setText;
        // Both children get the same left alignment so that BoxLayout lines up their left edges
        // instead of offsetting them.
        _tabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        fixTreeScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        _tabel.setHorizontalAlignment(JLabel.LEFT);
       
        panel.add(_tabel);
        panel.add(fixTreeScrollPane);
        return panel;
    }
   
    /**
     * True only when a session is chosen and it is either available or the current one. A null
     * selection, as with an empty session list, gives false.
     */
    public boolean isSelectedSessionAvailable() {
        return this.selectedSession != null && (this.selectedSession.isAvailable() || this.selectedSession.isCurrent());
    }

    /**
     * Fetches a fresh tree from the application without progress reporting, then installs it both
     * as the page's fix tree and as a new JTree model.
     */
    public void populateFixTree() {
        AppResponse.Tree resp = application.getFixTree(new NullProgressMonitor());
        IFixTree fixTree = resp.getFixTree();
        setFixTree(fixTree);
        getJTree().setModel(new SelectedFixTreeModel(fixTree));
        // getRowCount is read again on each pass, so rows revealed by expanding a node are also
        // visited, which opens every level.
        for (int i = 0; i < getJTree().getRowCount(); i++) {
            getJTree().expandRow(i);
        }
        fixTree.refreshIndex();
        // After the index is rebuilt, a size of 0 or 1 counts as an empty tree and switches the
        // caption to the empty text for the selected session.
        if( fixTree.getIndexedNodes().size() <= 1 ) {
            treeLabel.accept( super.formatResource("treeLabelEmpty.text", this.selectedSession));
        }
    }
    
    
    private void showReadme(ActionEvent e) {
        showReadmes(resourceMap().getString("lblSelectedFixReadme"), getJTree(), resourceMap());
    }
    
    /**
     * Keeps the base localized label rendering and adds two things: grey text while the selected
     * session is unavailable, and a 1-pixel border on a selected leaf only. Non-leaf rows and
     * unselected leaves get a zero-width border.
     */
    private class FixesCellRenderer extends FixTreeLabelLocalizer {
        private static final long serialVersionUID = 1L;
        private transient BooleanSupplier isSelectedSessionAvailable;
    
        public FixesCellRenderer( BooleanSupplier isSelectedSessionAvailable) {
            super();
            this.isSelectedSessionAvailable = isSelectedSessionAvailable;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if( ! isSelectedSessionAvailable.getAsBoolean()) {
                this.setForeground(Color.GRAY);
            }
            if (!leaf) {
                this.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 0));
            } else {
                this.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, sel?1:0));
            }
            return this;
        }
    }
    
    /**
     * Shows the current session under a fixed caption and every other session by its date in
     * dd.MM.yyyy HH:mm form, greying unavailable ones. Each render sets the revert button's
     * enabled state from that session's isAvailable.
     */
    private static class SessionRenderer extends BasicComboBoxRenderer {
        private static final long serialVersionUID = 1L;
        private final transient DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"); //$NON-NLS-1$
        JButton revertState;
        String currentState = "";

        public SessionRenderer(JButton revertState, String currentState) {
            this.revertState= revertState;
            this.currentState = currentState;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Session session = (Session)value;
            this.revertState.setEnabled(session.isAvailable());
            if( session.isCurrent() ) {
                setText(currentState);
            } else {
                if( ! session.isAvailable()) {
                    this.setForeground(Color.GRAY);
                }
                setText(session.getDate().format(formatter));
            }
            setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, isSelected?1:0));
            return this;
        }
    }
}
