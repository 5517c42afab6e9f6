/*
 * Paints ordinary buttons as a flat rectangle whose colors are looked up in the UIManager defaults
 * by the button's Synth state, with the text drawn centered horizontally near the bottom edge;
 * toggle buttons keep the standard Synth painting. Preferred size is text width plus 20, never
 * below 80 wide, at a fixed height of 32.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthButtonUI;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

public class DeliteButtonUI extends SynthButtonUI {
	/**
	 * Padding between button text and button edge
	 */
	private static final int TEXT_VERTICAL_PADDING = 3;
	public static final int BUTTON_WIDTH = 80;
	public static final int BUTTON_HEIGHT = 32;
	/**
	 * createUI hands this same instance to every component that asks for it.
	 */
	private static DeliteButtonUI INSTANCE = new DeliteButtonUI();

	public static ComponentUI createUI(JComponent b) {
		return INSTANCE;
	}

	@Override
	protected void paint(SynthContext context, Graphics g) {
		AbstractButton button = (AbstractButton) context.getComponent();
		if (button instanceof JToggleButton) {
			super.paint(context, g);
			return;
		}	
		// Marked opaque because the fill below covers the button's whole bounds.
		button.setOpaque(true);
		FontMetrics metrics = g.getFontMetrics();
		int hgt = metrics.getHeight();
		int adv = metrics.stringWidth(button.getText());
		Dimension size = new Dimension(adv + 2, hgt);
		Color background = UIManager.getDefaults().getColor("Delite.defaultBackground");
		Color foreground = UIManager.getDefaults().getColor("Delite.defaultForeground");

		// The state is tested bit by bit, so a combined state such as enabled plus focused
		// picks the most specific matching colors.
		int state = context.getComponentState();
		// Priority runs pressed, then mouse-over, then focused, then disabled, then enabled; if
		// none of these bits is set, the default colors read above stay in use.
		if ((state & SynthConstants.PRESSED) != 0) {
			background = UIManager.getDefaults().getColor("Delite.pressedBackground");
			foreground = UIManager.getDefaults().getColor("Delite.pressedForeground");
		} else if ((state & SynthConstants.MOUSE_OVER) != 0) {
			background = UIManager.getDefaults().getColor("Delite.mouseoverBackground");
			foreground = UIManager.getDefaults().getColor("Delite.mouseoverForeground");
		} else if ((state & SynthConstants.FOCUSED) != 0) {
			background = UIManager.getDefaults().getColor("Delite.focusedBackground");
			foreground = UIManager.getDefaults().getColor("Delite.focusedForeground");
		} else if ((state & SynthConstants.DISABLED) != 0) {
			background = UIManager.getDefaults().getColor("Delite.disabledBackground");
			foreground = UIManager.getDefaults().getColor("Delite.disabledForeground");
		} else if ((state & SynthConstants.ENABLED) != 0) {
			background = UIManager.getDefaults().getColor("Delite.defaultBackground");
			foreground = UIManager.getDefaults().getColor("Delite.defaultForeground");
		}		
		g.setPaintMode();
		g.setColor(background);
		g.fillRect(0, 0, button.getWidth(), button.getHeight());

		g.setColor(foreground);
		// Example: a button 80 wide with text 40 wide gives a size width of 42, so the text starts
		// at (80 - 42) / 2 = 19.
		int textX = (button.getWidth() - size.width) / 2;
		// This is the baseline; with a height of 32 and a font height of 16 it lands at 32 - 16 +
		// 3 = 19.
		int textY = button.getHeight() - size.height + TEXT_VERTICAL_PADDING;
		g.drawString(button.getText(), textX, textY);				
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		AbstractButton button = (AbstractButton) c;
		// Font metrics come from the component, so this also works on an unrealized button.
		FontMetrics metrics = button.getFontMetrics(button.getFont());

		int hgt = metrics.getHeight();
		int adv = metrics.stringWidth(button.getText());
		Dimension size = new Dimension(adv, hgt);

		// Text 50 wide gives max(70, 80) = 80; text 100 wide gives 120.
		int width = Math.max(size.width + 20, BUTTON_WIDTH);
		int height = BUTTON_HEIGHT;
		return new Dimension(width, height);
	}
}
