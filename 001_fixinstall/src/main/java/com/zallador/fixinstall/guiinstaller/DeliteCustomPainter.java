/*
 * Paints Synth component borders and backgrounds with colors read from UIManager under "Delite."
 * keys at paint time. The component state bits in the SynthContext (disabled, focused, enabled,
 * mouse over, pressed) choose among those colors. Most overrides let the inherited painter draw
 * first and then lay one rectangle on top. The static paintBorder overloads are the shared outline
 * that the text, password and combo borders here use. The custom UI delegates also call it,
 * passing a hover flag from their mouse listener. Static getters expose the shared default color
 * and button sizes.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class DeliteCustomPainter extends SynthPainter {

    public DeliteCustomPainter() {
    }

    /**
     * The inherited foreground is drawn first, but the fill then covers the whole w×h area, so
     * only the default background color is visible.
     */
    @Override
    public void paintProgressBarForeground(SynthContext context, 
            Graphics g, int x, int y, int w, int h, int orientation) {
        super.paintProgressBarForeground(context, g, x, y, w, h, orientation);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.fillRect(x, y, w, h);
    }
    
    /**
     * drawRect covers width+1 pixels, so w - 1 keeps the outline inside the area: for w = 50 the
     * columns are x to x+49.
     */
    @Override
    public void paintProgressBarBorder(SynthContext context, 
            Graphics g, int x, int y, int w, int h, int orientation) {
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
    
    /**
     * Fills the whole thumb area with the default background color, covering whatever the
     * inherited call drew.
     */
    @Override
    public void paintScrollBarThumbBackground(SynthContext context,
            Graphics g, int x, int y, int w, int h, int orientation) {
        super.paintSliderThumbBackground(context, g, x, y, w, h, orientation);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.fillRect(x, y, w, h);
    }

    @Override
    public void paintScrollBarTrackBorder(SynthContext context, Graphics g, 
            int x, int y, int w, int h) {
        super.paintScrollBarTrackBorder(context, g, x, y, w, h);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
    
    /**
     * Uses the global background key rather than the default background; drawRect with w and h
     * reaches column x+w and row y+h.
     */
    @Override
    public void paintScrollPaneBorder(SynthContext context, 
            Graphics g, int x, int y, int w, int h) {
        super.paintScrollPaneBorder(context, g, x, y, w, h);
        g.setColor(UIManager.getColor("Delite.globalBackground"));
        g.drawRect(x, y, w, h);
    }

    /**
     * Each tab gets an outline in the default background color on top of the inherited tab border.
     */
    @Override
    public void paintTabbedPaneTabBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h, int tabIndex) {
        super.paintTabbedPaneTabBorder(context, g, x, y, w, h, tabIndex);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w, h);
    }

    @Override
    public void paintTreeBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        super.paintTreeBorder(context, g, x, y, w, h);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w, h);
    }

    @Override
    public void paintSplitPaneBorder(SynthContext context,
            Graphics g, int x, int y, int w, int h) {
        super.paintSplitPaneBorder(context, g, x, y, w, h);
        g.setColor(UIManager.getColor("Delite.globalBackground"));
        g.drawRect(x, y, w, h);
    }
    
    /**
     * While dragging, the divider gets an outline kept inside the area by the w - 1 and h - 1
     * sizes.
     */
    @Override
    public void paintSplitPaneDragDivider(SynthContext context, 
            Graphics g, int x, int y, int w, int h, int orientation) {
        super.paintSplitPaneDragDivider(context, g, x, y, w, h, orientation);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The divider foreground is fully covered by a default-background fill.
     */
    @Override
    public void paintSplitPaneDividerForeground(SynthContext context, 
            Graphics g, int x, int y, int w, int h, int orientation) {
        super.paintSplitPaneDividerForeground(context, g, x, y, w, h, orientation);
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.fillRect(x, y, w, h);
    }
    
    /**
     * Only the disabled bit is checked: a disabled separator uses the disabled foreground, any
     * other state the enabled one.
     */
    @Override
    public void paintSeparatorBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
        if ((context.getComponentState() & SynthConstants.DISABLED) != 0) {
            g.setColor((UIManager.getColor("Delite.globalForegroundDisabled")));
        } else {
            g.setColor((UIManager.getColor("Delite.globalForegroundEnabled")));
        }
        g.drawRect(x, y, w, h);
    }
    
    /**
     * Chooses the fill color by state with fixed priority: disabled, then focused, then enabled.
     * With none of those bits set it falls back to whether the parent, or any child of the parent,
     * owns focus.
     */
    @Override
    public void paintArrowButtonBackground(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        JComponent comp = context.getComponent();
        Container parent = comp.getParent();
        int state = context.getComponentState();        
        
        if ((state & SynthConstants.DISABLED) != 0 )
            g.setColor(UIManager.getColor("Delite.comboDisabledBackground"));
        else if ((state & SynthConstants.FOCUSED) != 0)
            g.setColor(UIManager.getColor("Delite.comboFocusedBackground"));      
        else if ((state & SynthConstants.ENABLED) != 0)
            g.setColor(UIManager.getColor("Delite.comboEnabledBackground"));
        else {
            // if editable combobox is clicked and focus changes from main component
            if (parent.isFocusOwner())
                g.setColor(UIManager.getColor("Delite.comboFocusedBackground"));
            else {
                // check if focus is on internal text field
                Component[] components = parent.getComponents();
                // Set when any sibling, such as the internal text field of an editable combo,
                // holds focus. The loop keeps going after a match, but the color it sets is the
                // same.
                boolean isFocusOwner = false;
                
                for (int i = 0; i < components.length; i++) {
                    if (components[i].isFocusOwner()) {
                        g.setColor(UIManager.getColor("Delite.comboFocusedBackground"));
                        isFocusOwner = true;
                    }
                }
                if (!isFocusOwner)
                    g.setColor(UIManager.getColor("Delite.comboEnabledBackground"));
            }
        } 

        // Fills the full button area with the chosen color before any repositioning below.
        g.fillRect(x, y, w, h);
        
        // Only an arrow button inside a JComboBox is moved, and only when the combo is editable;
        // other arrow buttons keep their layout.
        if (comp instanceof JButton && parent instanceof JComboBox) {
            JComboBox<String> combo = (JComboBox<String>) parent;
            
            if (combo.isEditable()) {
                JButton arrowButton = ((JButton) comp);
                arrowButton.setSize(new Dimension(16, 16)); 
                
                ComboBoxEditor editor = combo.getEditor();
                // Width of the editor field, used to find the strip left over to its right.
                int editorSize = (int) editor.getEditorComponent().getSize().getWidth();
                        
                // Centers the 16×16 button in the strip right of the editor. For a 120-wide combo
                // with a 100-wide editor, x = (20)/2 + 100 - 8 = 102, so the button spans 102 to
                // 118, centered at 110. For height 24, y = 12 - 8 = 4.
                arrowButton.setLocation((combo.getWidth() - editorSize) / 2 
                                        + editorSize - 8, combo.getHeight() / 2 - 8);
            }
        }
    }
    
    @Override
    public void paintSeparatorForeground(SynthContext context, Graphics g, 
            int x, int y, int w, int h, int orientation) {
        if ((context.getComponentState() & SynthConstants.DISABLED) != 0)
            g.setColor((UIManager.getColor("Delite.globalForegroundDisabled")));
        else
            g.setColor((UIManager.getColor("Delite.globalForegroundEnabled")));
        g.drawRect(x, y, w, h);
    }
    
    /**
     * Outline color follows only the disabled bit, as with separators.
     */
    @Override
    public void paintFileChooserBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        int state = context.getComponentState();
        
        if ((state & SynthConstants.DISABLED) != 0)
            g.setColor(UIManager.getColor("Delite.globalForegroundDisabled"));
        else
            g.setColor(UIManager.getColor("Delite.globalForegroundEnabled"));

            g.drawRect(x, y, w - 1, h - 1);
    }
    
    /**
     * Same state priority as the arrow button. When none of disabled, focused or enabled is set,
     * the fallback is plain white.
     */
    @Override
    public void paintComboBoxBackground(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        int state = context.getComponentState();
        
        if ((state & SynthConstants.DISABLED) != 0)
            g.setColor(UIManager.getColor("Delite.comboDisabledBackground"));
        else if ((state & SynthConstants.FOCUSED) != 0)
            g.setColor(UIManager.getColor("Delite.comboFocusedBackground"));              
        else if ((state & SynthConstants.ENABLED) != 0)
            g.setColor(UIManager.getColor("Delite.comboEnabledBackground"));       
        else
            g.setColor(Color.WHITE);              
        
        g.fillRect(x, y, w, h);
}
    
    /**
     * For an editable combo, the editor's own border is replaced with an empty one on every border
     * paint, before the shared outline is drawn.
     */
    @Override
    public void paintComboBoxBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        if (context.getComponent() instanceof JComboBox) {
            JComboBox<String> combo = (JComboBox<String>) context.getComponent();
            
            if (combo.isEditable()) {
                // make borders of internal Component not visible, so that combobox painter
                // fits into the border
                JComponent editorComponent = (JComponent) ((JComboBox) context.getComponent()).
                         getEditor().getEditorComponent();
                editorComponent.setBorder(new EmptyBorder(0, 0, 0, 0));
            }
        }
        paintBorder(context, g, x, y, w, h);
    }
    
    /**
     * Uses the overload without hover; the text field delegate passes its hover flag instead.
     */
    @Override
    public void paintTextFieldBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        paintBorder(context, g, x, y, w, h);
    }

    @Override
    public void paintPasswordFieldBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        paintBorder(context, g, x, y, w, h);
    }
    
    /**
     * A JTextArea that is not editable gets no border at all; other components fall through to the
     * shared outline.
     */
    @Override
    public void paintTextAreaBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        if (context.getComponent() instanceof JTextArea)  {
            JTextArea area = (JTextArea) context.getComponent();
            
            if (!area.isEditable())
                return;
        }
        paintBorder(context, g, x, y, w, h);
    }
    
    /**
     * Only buttons with an icon get a background: a global-background fill inset 2 pixels on each
     * side, so for w = 30 it covers 26 columns starting at x+2. Buttons without an icon get
     * nothing painted here.
     */
    @Override
    public void paintButtonBackground(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        JComponent comp = context.getComponent();
        
        if (comp instanceof JButton) {
            final JButton b = (JButton) comp;
        
            if (b.getIcon() != null) {
                g.setColor(UIManager.getColor("Delite.globalBackground"));
                g.fillRect(x + 2, y + 2, w - 4, h - 4);        
            }
        } 
    }
        
    @Override
    public void paintButtonBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        JComponent comp = context.getComponent();
        int state = context.getComponentState();
        
        // A pressed button without an icon gets a single default-background outline and no further
        // border.
        if ((comp instanceof JButton) && 
                ((JButton) comp).getIcon() == null && 
                (state & SynthConstants.PRESSED) != 0) {
            g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
            g.drawRect(x, y, w - 1, h - 1);
            return;
        } 
        
        // Climbs parents while each is a JComponent and not a JFileChooser. It stops either just
        // below a chooser or at the first parent that is not a JComponent, such as a window or
        // null.
        JComponent tmpComp = context.getComponent();
        JFileChooser chooser = null;
        
        // Walk up the tree to find FileChooser
        while(tmpComp.getParent() instanceof JComponent  && 
                !(tmpComp.getParent() instanceof JFileChooser)) {
            tmpComp = (JComponent) tmpComp.getParent();
        } 
        
        // The chooser is found only if the climb stopped because the next parent is one; otherwise
        // chooser stays null and nothing more is drawn.
        if (tmpComp.getParent() instanceof JFileChooser) {
            chooser = (JFileChooser) tmpComp.getParent();
        }
        
        // Inside a file chooser, buttons without an icon get no border.
        if (chooser != null && (comp instanceof JButton)) {
            JButton button = (JButton) comp;
            
            if (button.getIcon() == null)
                return;
            
            // Pressed or enabled is tested first, so the hover/focus branch runs only when neither
            // bit is set. The first draws a global-background inner ring inside a
            // default-background outer ring.
            if (((state & SynthConstants.PRESSED) != 0) ||
                 ((state & SynthConstants.ENABLED) != 0)) {
                g.setColor(UIManager.getColor("Delite.globalBackground"));
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
                g.drawRect(x, y, w - 1, h - 1);
            } else if (((state & SynthConstants.MOUSE_OVER) != 0) || 
                    ((state & SynthConstants.FOCUSED) != 0)) {
                // Both rings use the default background color, giving a 2-pixel outline.
                g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.drawRect(x, y, w - 1, h - 1);      
            }
        }
    }
    
    /**
     * Single-pixel outline kept inside the area; popup menus reuse it.
     */
    @Override
    public void paintToolTipBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        g.drawRect(x, y, w - 1, h - 1);
    }
    
    @Override
    public void paintPopupMenuBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        paintToolTipBorder(context, g, x, y, w, h);
    }
    
    /**
     * Priority is disabled, then mouse over in the default background color, else the enabled
     * foreground.
     */
    @Override
    public void paintMenuItemBorder(SynthContext context, Graphics g, int x,
            int y, int w, int h) {
        int state = context.getComponentState();
        if ((state & SynthConstants.DISABLED) != 0)
            g.setColor(UIManager.getColor("Delite.globalForegroundDisabled"));
        else if ((state & SynthConstants.MOUSE_OVER) != 0)
            g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
        else
            g.setColor(UIManager.getColor("Delite.globalForegroundEnabled"));
        
        g.drawRect(x, y, w - 1, h - 1);
    }
    
    /**
     * Same as the full overload with isHover false, so only the focused or mouse-over bits trigger
     * the highlight.
     */
    public static void paintBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h) {
        paintBorder(context, g, x, y, w, h, false);
    }

    /**
     * Disabled wins over focus and hover. Focused, mouse over or isHover draws an extra inner ring
     * before the outer one; for w = 100, h = 20 the outer ring spans x..x+99 and the inner
     * x+1..x+98. The outer rectangle is drawn in every case, in whichever color was set last.
     */
    public static void paintBorder(SynthContext context, Graphics g,
            int x, int y, int w, int h, boolean isHover) {
        int state = context.getComponentState();
        
        if ((state & SynthConstants.DISABLED) != 0 )
            g.setColor(UIManager.getColor("Delite.globalForegroundDisabled"));
        else if (((state & SynthConstants.FOCUSED) != 0) || 
                ((state & SynthConstants.MOUSE_OVER) != 0) || isHover) {
            g.setColor(DeliteCustomPainter.getDefaultBackgroundColor());
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else
            g.setColor(UIManager.getColor("Delite.globalForegroundEnabled"));
        
        g.drawRect(x, y, w - 1, h - 1);
    }
    
    /**
     * A 1-pixel line border in the current default background color, read once when the border is
     * created.
     */
    public static Border getDefaultBorder() {
        return BorderFactory.createLineBorder(DeliteCustomPainter.getDefaultBackgroundColor(), 1);
    }
    
    /**
     * UIDefaults.getColor returns null when the key is missing or holds a value that is not a
     * Color.
     */
    public static Color getDefaultBackgroundColor() {
        return UIManager.getDefaults().getColor("Delite.defaultBackground");
    }
    
    public static Color getDefaultForegroundColor() {
        return UIManager.getDefaults().getColor("Delite.defaultForeground");
    }

    /**
     * Read from UIManager defaults; null when the key is absent.
     */
    public static Dimension getButtonPreferredSize() {
        return UIManager.getDefaults().getDimension("Delite.buttonPreferredSize");
    }

    public static Dimension getButtonMinimumSize() {
        return UIManager.getDefaults().getDimension("Delite.buttonMinimumSize");
    }
}
