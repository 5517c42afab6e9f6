/*
 * Synth text field delegate that tracks hover with its own mouse listener and draws the shared
 * outline. The outline shows the highlighted ring while the pointer is over the component.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthTextFieldUI;

public class DeliteTextFieldUI extends SynthTextFieldUI {
    protected DeliteMouseListener mouseListener = null;

    public static ComponentUI createUI(JComponent c) {
        return new DeliteTextFieldUI();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        // Not nested, so the listener only records hover and repaints without changing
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
        // Only a JTextArea that is not editable skips the border; any other component, including a
        // read-only text field, still gets one.
        if (context.getComponent() instanceof JTextArea)  {
            JTextArea area = (JTextArea) context.getComponent();
            
            if (!area.isEditable())
                return;
        }
        
        // The hover flag gives the double ring under the pointer; mouseListener is null until
        // installListeners runs.
        DeliteCustomPainter.paintBorder(context, g, x, y, w, h, mouseListener.getIsHover());
    }
}
