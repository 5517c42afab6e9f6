package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.framework.IFixTree;

import javax.swing.tree.DefaultTreeModel;

/***
 * This class is the GUI representation of the fix tree.
 * 
 *
 */

public class FixTreeModelV2 extends DefaultTreeModel
{
	private static final long serialVersionUID = 1L;
	IFixTree fixTree;
    
    /**
     * Keeps the backing fix tree with the Swing model so views can get back to it from the model.
     */
    public FixTreeModelV2(FixTreeNodeV2 root, IFixTree fixTree)
    {
        super(root);
        this.fixTree = fixTree;        
    }
    
    /***
     * Get the current fix tree
     * @return the fix tree
     */
    
    public IFixTree getFixTree(){
    	return this.fixTree;
    }
   
    
    
}
