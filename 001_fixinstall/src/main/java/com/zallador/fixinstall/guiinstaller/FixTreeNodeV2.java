/*
 * A Swing tree node that carries an IFixNode. super() leaves its user object null, which the cell
 * renderer treats as needing a fresh checkbox.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.framework.IFixNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class FixTreeNodeV2
        extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;
	IFixNode  node = null;
    
    public FixTreeNodeV2(IFixNode node)
    {
        super();
        this.node = node;
    }
    
    public IFixNode getNode()
    {
        return node;
    }
    
}
