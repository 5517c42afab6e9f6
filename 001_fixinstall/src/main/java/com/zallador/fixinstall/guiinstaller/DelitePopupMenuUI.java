/*
 * Synth popup menu delegate that, each time a popup is created, attaches a nested hover listener
 * to every current sub-element. This makes the item borders follow the pointer, and then builds
 * the popup the usual way.
 */
package com.zallador.fixinstall.guiinstaller;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.Popup;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthPopupMenuUI;

public class DelitePopupMenuUI extends SynthPopupMenuUI {
    private Map<JComponent, DeliteMouseListener> mouseListeners = null;

    public static ComponentUI createUI(JComponent c) {
        return new DelitePopupMenuUI();
    }
    
    public DelitePopupMenuUI() {
        mouseListeners = new HashMap<JComponent, DeliteMouseListener>();
    }
    
    @Override
    public Popup getPopup(JPopupMenu popup, int x, int y) {
        // add listener as menuItems are already here
        for(MenuElement menuElement : popup.getSubElements()) {
            JComponent comp = (JComponent) menuElement.getComponent();
            DeliteMouseListener listener = new DeliteMouseListener(comp, true);
            comp.addMouseListener(listener);
        }
        
        // The hover listeners are in place before the inherited code creates the popup.
        return super.getPopup(popup, x, y);
    }
}
