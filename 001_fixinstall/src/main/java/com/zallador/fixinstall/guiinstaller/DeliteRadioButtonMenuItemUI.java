/*
 * Synth radio menu item delegate that adds a nested hover listener and draws the border as a
 * single default-background rectangle kept inside the area.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthRadioButtonMenuItemUI;

public class DeliteRadioButtonMenuItemUI extends SynthRadioButtonMenuItemUI {
    private DeliteMouseListener mouseListener;

    public static ComponentUI createUI(JComponent c) {
        return new DeliteRadioButtonMenuItemUI();
    }
    
    @Override
    protected void installListeners() {
        super.installListeners();
        // Nested mode toggles borderPainted on enter and exit, so this border is visible only
        // while the pointer is over the item.
        mouseListener = new DeliteMouseListener(menuItem, true);
        menuItem.addMouseListener(mouseListener);        
    }
    
    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        // Removes the listener stored by installListeners; that method must have run first.
        menuItem.removeMouseListener(mouseListener);        
    }
    
    /**
     * The color is always the default background; whether this runs at all depends on the
     * borderPainted flag the listener toggles.
     */
    @Override
    public void paintBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
}
