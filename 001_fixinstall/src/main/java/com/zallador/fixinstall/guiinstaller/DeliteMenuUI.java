/*
 * Synth menu delegate that adds a hover listener to its menu and draws the border as a single
 * default-background rectangle kept inside the area.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthMenuUI;

public class DeliteMenuUI extends SynthMenuUI {
    private DeliteMouseListener mouseListener;

    public static ComponentUI createUI(JComponent c) {
        return new DeliteMenuUI();
    }
    
    @Override
    protected void installListeners() {
        super.installListeners();
        // Nested mode switches borderPainted with the pointer, so the border below is drawn only
        // while hovered.
        mouseListener = new DeliteMouseListener(menuItem, true);
        menuItem.addMouseListener(mouseListener);        
    }
    
    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        // Removes the instance added at install; calling this first would pass a null listener.
        menuItem.removeMouseListener(mouseListener);        
    }
    
    @Override
    public void paintBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
}
