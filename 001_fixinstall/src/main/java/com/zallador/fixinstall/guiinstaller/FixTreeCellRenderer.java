/*
 * Draws each fix tree row as a checkbox whose text, tooltip, pressed icon, border and colors come
 * from the wrapped fix node and the tree. If a node has a stored user object, that object is
 * reused as its checkbox; otherwise a new checkbox is built for that call. The field always holds
 * the last checkbox returned.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.framework.IFixNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FixTreeCellRenderer
        extends DefaultTreeCellRenderer
{

	private static final long serialVersionUID = 3104697043643319332L;
	//The GUI component that renders each fix tree node
    private CheckBoxWrapper   treeNodeRenderer = new CheckBoxWrapper();
    /**
     * This icon is shown as the pressed icon of partially selected nodes.
     */
    private ImageIcon partial_check_icon;
    
    /**
     * Returns the checkbox from the most recent render call, not one tied to a particular node.
     */
    protected JCheckBox getNodeRenderer() {
    	return this.treeNodeRenderer;
    }

    public FixTreeCellRenderer(ImageIcon bullet_icon)
    {
        Font fontValue = UIManager.getFont("Tree.font");
        if (fontValue != null)
        {
            treeNodeRenderer.setFont(fontValue);
        }
        Boolean booleanValue = (Boolean) UIManager.get("Tree.drawsFocusBorderAroundIcon");
        // A missing key counts as false, so no focus border is painted.
        treeNodeRenderer.setFocusPainted((booleanValue != null) && (booleanValue.booleanValue()));
        this.partial_check_icon = bullet_icon;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // Any other value type, or a user object that is not a CheckBoxWrapper, throws a
        // ClassCastException.
        FixTreeNodeV2 node = (FixTreeNodeV2) value;
        Object userObject = node.getUserObject();

        IFixNode fixNode = node.getNode();
        
        // nodes without a user object get a freshly created checkbox
        // set up from the tree's properties
        if(userObject == null ){
        	treeNodeRenderer = new CheckBoxWrapper();
            treeNodeRenderer.setEnabled(tree.isEnabled());
            treeNodeRenderer.setForeground(tree.getForeground());
            treeNodeRenderer.setBackground(tree.getBackground());
            treeNodeRenderer.setNode(node);
            
                
            String displayName = fixNode.getDisplayName() ;
            treeNodeRenderer.setText(displayName);
            
            //set the tooltip
            String strName = fixNode.getName();
            treeNodeRenderer.setToolTipText(strName);
            
		} else {
            treeNodeRenderer = (CheckBoxWrapper) userObject;
        }
        treeNodeRenderer.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        //Partial selected
        SelectMode selectMode = fixNode.getSelectMode();
        	// Only partial selection gets the special pressed icon. Every other mode clears it,
        	// because a reused checkbox would otherwise keep the previous icon.
        	if(selectMode == SelectMode.PARTIAL_SELECTED) {
        		treeNodeRenderer.setPressedIcon(this.partial_check_icon);
        		setBackgroundSelectionColor(GuiUtils.DEFAULT_DELITE_COLOR);
            	this.setForeground((Color)UIManager.get("List.selectionForeground"));
        	} else {
        		treeNodeRenderer.setPressedIcon(null);
        	}        	
        // Selected rows show the one-pixel line border; unselected rows hide it and reset their
        // colors to the tree's.
        if (sel)
            treeNodeRenderer.setBorderPainted(true);
        else
        {
            treeNodeRenderer.setBackground(tree.getBackground());
            treeNodeRenderer.setForeground(tree.getForeground());
            treeNodeRenderer.setBorderPainted(false);
        }
        return treeNodeRenderer;
    }
    
    

    @Override
	public Color getBackgroundSelectionColor() {
		// Always returns the fixed color, whatever setBackgroundSelectionColor was given.
		return GuiUtils.DEFAULT_DELITE_COLOR;
	}

}
