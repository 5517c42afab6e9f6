/*
 * A JCheckBox that carries a FixTreeNodeV2, so each check box can lead back to its tree node. The
 * node is null until setNode is called.
 */
package com.zallador.fixinstall.guiinstaller;

import javax.swing.JCheckBox;

public class CheckBoxWrapper extends JCheckBox {
    private static final long serialVersionUID = -1164712972897176870L;
    FixTreeNodeV2 node;
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public FixTreeNodeV2 getNode() {
		return node;
	}

	public void setNode(FixTreeNodeV2 node) {
		this.node = node;
	}

	
}
