/*
 * Tracks whether the pointer is over one component and asks it to relayout and repaint on each
 * enter and exit. Text delegates read the flag through getIsHover when painting borders. In nested
 * mode it also toggles borderPainted on menu-style components, so their border appears only under
 * the pointer.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class DeliteMouseListener extends MouseAdapter {
    private boolean isHover;
    private JComponent component;
    /**
     * False with the one-argument constructor; only then is borderPainted left alone.
     */
    private boolean isNested;
    
    public DeliteMouseListener(JComponent component) {
        this.component = component;
    }
    
    public DeliteMouseListener(JComponent component, boolean isNested) {
        this(component);
        this.isNested = isNested;
    }
    
    @Override
    public void mouseEntered(MouseEvent e) {
        isHover = true;
        
        // JMenu and JRadioButtonMenuItem are both JMenuItem subclasses, so the first instanceof
        // test accepts all three types.
        if (isNested) {
            if (component instanceof JMenuItem)
                ((JMenuItem) component).setBorderPainted(true);   
            else if (component instanceof JMenu)
                ((JMenu) component).setBorderPainted(true);                
            else if (component instanceof JRadioButtonMenuItem)
                ((JRadioButtonMenuItem) component).setBorderPainted(true);
        }
        
        // Relayout and repaint so the new hover or border state is drawn at once.
        component.revalidate();
        component.repaint();
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
        // Mirror of mouseEntered: clears the flag and hides the border in nested mode.
        isHover = false;

        if (isNested) {
            if (component instanceof JMenuItem)
                ((JMenuItem) component).setBorderPainted(false);
            else if (component instanceof JMenu)
                ((JMenu) component).setBorderPainted(false);
            else if (component instanceof JRadioButtonMenuItem)
                ((JRadioButtonMenuItem) component).setBorderPainted(false);
        }
        
        component.revalidate();
        component.repaint();
    }
    
    /**
     * Polled by the text and password field delegates in paintBorder to draw the hover highlight.
     */
    public boolean getIsHover() {
        return isHover;
    }
}
