/*
 * Synth menu item delegate that adds a hover listener to its item and draws the border as a single
 * default-background rectangle kept inside the area.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthMenuItemUI;

public class DeliteMenuItemUI extends SynthMenuItemUI {
    private DeliteMouseListener mouseListener;
    
    public static ComponentUI createUI(JComponent c) {
        return new DeliteMenuItemUI();
    }
    
    @Override
    protected void installListeners() {
        super.installListeners();
        // Nested mode makes the listener switch borderPainted on enter and off on exit, so this
        // border shows only while the pointer is over the item.
        mouseListener = new DeliteMouseListener(menuItem, true);
        menuItem.addMouseListener(mouseListener);  
    }
    
    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        // Removes the same instance stored at install, so it must run after installListeners.
        menuItem.removeMouseListener(mouseListener);        
    }
    
    @Override
    public void paintBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
}
