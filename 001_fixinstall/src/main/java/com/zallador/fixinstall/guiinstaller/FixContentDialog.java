package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.framework.IFixContentFileNode;
import com.zallador.fixinstall.framework.IFixContentFolderNode;
import com.zallador.fixinstall.framework.IFixContentNode;
import com.zallador.fixinstall.framework.IFixContentTree;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/***
 * This class displays the fix content of a fix
 *
 */

public class FixContentDialog
        extends JDialog

{

    private static final long  serialVersionUID = 1L;
    private JLabel              jLabel2;
    private JTree               jTree1;

    /***
     * 
     * @param parent
     * @param title
     * @param appResponse
     */
    
    public FixContentDialog(Frame parent, String title, AppResponse.FixContent appResponse)
    {
        // The dialog is modal, so the parent frame is blocked until it is closed.
        super(parent, true);
        this.initComponents();
        // Clears the placeholder text set in initComponents until a node is selected.
        jLabel2.setText("");
        this.setTitle(title);
        this.jTree1.setModel(
                new GUITreeModel(appResponse.getFixContent().getTree()));

        /// Define a selection model for the tree
        /// in this case it's SINGLE_TREE_SELECTION, so that when a user clicks on
        /// a node it is selected but another node is NOT automatically added
        /// to the selection list.
        jTree1.getSelectionModel()
                .setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);


        this.jTree1
                .addTreeSelectionListener(new javax.swing.event.TreeSelectionListener()
                {
           public void valueChanged(javax.swing.event.TreeSelectionEvent e)
           {
               IFixContentNode node;
               // Show the status bar message of the selected node in the information label
               node = (IFixContentNode) e.getPath().getLastPathComponent();
               // Only the root has no parent, and it shows the fix content's own status bar
               // message instead of a node message.
               if (node.getParent() != null)
               {
                 jLabel2.setText(node.getStatusBarMessge());
               }
               else
                 jLabel2.setText(appResponse.getFixContent().getStatusBarMessage());
           }
                });
        {
            // Selecting the root fires the listener above, so the label shows the fix's message as
            // soon as the dialog opens.
            IFixContentNode rootNode =
                    appResponse.getFixContent().getTree().getRoot();
            TreePath initialSelection = new TreePath(rootNode);
            jTree1.setSelectionPath(initialSelection);
        }
    }


    /***
     * initialize the components
     */
    
    private void initComponents()
    {

        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        jLabel2 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setViewportView(jTree1);


        jLabel2.setText("jLabel2");
        jLabel2.setBorder(
                javax.swing.BorderFactory.createEtchedBorder());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE,
                                400, Short.MAX_VALUE)
                        .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addComponent(jScrollPane1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE, 275,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabel2,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                32,
                                                Short.MAX_VALUE)));

        pack();
    }

    /**
     * Adapts the fix content tree to JTree: folder nodes have children and file nodes are leaves.
     * The listener methods do nothing, so the view is not told about changes after the model is
     * set.
     */
    static class GUITreeModel
            implements javax.swing.tree.TreeModel
    {

        IFixContentTree appTree = null;

        public GUITreeModel(IFixContentTree tree)
        {
            this.appTree = tree;
        }
        
        /***
         * get the root node of the tree
         */

        public Object getRoot()
        {
            return this.appTree.getRoot();
        }

        /***
         * get the child node based on the index
         */
        public Object getChild(Object parent, int index)
        {
            // Only called for non-leaf nodes, so the parent is expected to be a folder node;
            // anything else throws ClassCastException.
            return ((IFixContentFolderNode) parent).getChildren().get(index);
        }

        /***
         * get the child count of a Node Object
         */
        public int getChildCount(Object parent)
        {
            if (parent instanceof IFixContentFolderNode)
            {
                return ((IFixContentFolderNode) parent).getChildren().size();
            }
            else if (isLeaf(parent))
            {
                // A file node has no children, so its child count is 0 whatever its size. A size
                // that does not parse, or a null size, also falls through to 0.
                String strSize = ((IFixContentFileNode) parent).getSize();
                try
                {
                    int i = Integer.parseInt(strSize);
                    return 0;
                }
                catch (Exception e)
                {
                    System.out.println("Last node in fix content tree");
                }
            }
            // Also returned for any node that is neither a folder nor a file.
            return 0;
        }


        /**
         * check if the node is a leaf or not
         */
        public boolean isLeaf(Object node)
        {
           return (node instanceof IFixContentFileNode);
        }


        public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue)
        {
        }


        public int getIndexOfChild(Object parent, Object child)
        {
            return ((IFixContentFolderNode) parent).getChildren().indexOf(child);
        }


        public void addTreeModelListener(javax.swing.event.TreeModelListener l)
        {
        }


        public void removeTreeModelListener(javax.swing.event.TreeModelListener l)
        {
        }

    }


}
