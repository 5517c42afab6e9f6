/*
 * Synth password field delegate that tracks hover with its own mouse listener and draws the shared
 * outline. The outline is highlighted while the pointer is over the field, and a read-only field
 * gets no border.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPasswordFieldUI;
import javax.swing.text.JTextComponent;

public class DelitePasswordFieldUI extends SynthPasswordFieldUI {
    protected DeliteMouseListener mouseListener = null;

    public static ComponentUI createUI(JComponent c) {
        return new DelitePasswordFieldUI();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        // Not nested, so the listener only records hover and repaints; it never touches
        // borderPainted.
        mouseListener = new DeliteMouseListener(getComponent());
        getComponent().addMouseListener(mouseListener);
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeMouseListener(mouseListener);
    }
    
    @Override
    public void paintBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        // A JTextComponent that is not editable returns before any border is drawn.
        if (context.getComponent() instanceof JTextComponent)  {
            JTextComponent area = (JTextComponent) context.getComponent();
            
            if (!area.isEditable())
                return;
        }
        
        // Passing the hover flag gives the highlighted double ring under the pointer even without
        // focus; it needs installListeners to have run, since the field starts null.
        DeliteCustomPainter.paintBorder(context, g, x, y, w, h, mouseListener.getIsHover());
    }
}
