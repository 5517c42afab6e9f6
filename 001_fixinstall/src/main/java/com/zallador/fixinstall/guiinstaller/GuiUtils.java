package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Colours, font, button sizes and message panels shared by the installer windows, and the size and
 * location of the main frame.
 */
public class GuiUtils {

	public static final Color DEFAULT_DELITE_COLOR = new Color(0x1B, 0x6E, 0xA8);
	public static final Color DEFAULT_DISABLED_COLOR = new Color(0xB4, 0xB4, 0xB4);
	public static final Color DEFAULT_WHITE_COLOR = Color.WHITE;
	public static final Font DEFAULT_FONT = new Font(Messages.FontName, Font.PLAIN, 12);

	/**
	 * Keys of the main-frame size and location, the same names as the command line arguments the
	 * launcher hands back on the next start (read by processAppArgs into the context).
	 */
	static final String WINDOW_WIDTH = "windowWidth";
	static final String WINDOW_HEIGHT = "windowHeight";
	static final String WINDOW_POSITION_X = "windowPositionX";
	static final String WINDOW_POSITION_Y = "windowPositionY";

	private GuiUtils() {
	}

	/**
	 * Sizes a button to its text plus padding, at least the default button size.
	 */
	public static void setButtonSize(JButton button) {
		FontMetrics metrics = button.getFontMetrics(button.getFont());
		String text = button.getText() == null ? "" : button.getText();
		// Text width plus 20 pixels, never less than BUTTON_WIDTH; null text counts as empty. A 60
		// pixel text gives 80 unless BUTTON_WIDTH is larger.
		int width = Math.max(metrics.stringWidth(text) + 20, DeliteButtonUI.BUTTON_WIDTH);
		setCertainButtonSize(button, new Dimension(width, DeliteButtonUI.BUTTON_HEIGHT));
	}

	/**
	 * All three are set so that layouts reading the minimum size, the preferred size, or neither
	 * all get the same size.
	 */
	public static void setCertainButtonSize(JButton button, Dimension size) {
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setSize(size);
	}

	/**
	 * Panel with the icon found at iconPath (class path) beside the wrapped message text.
	 */
	public static JPanel setupDialog(String iconPath, String message) {
		// A null message becomes empty; 45 columns fix the wrap width.
		JTextArea text = new JTextArea(message == null ? "" : message);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(DEFAULT_FONT);
		text.setColumns(45);
		return createDialogPanel(iconPath, text);
	}

	/**
	 * Panel with the icon found at iconPath (class path) beside the message shown as HTML.
	 */
	public static JPanel setupDialogHtml(String iconPath, String message) {
		JEditorPane html = new JEditorPane("text/html", message == null ? "" : message);
		// Lets setFont apply to the HTML text instead of the pane's own style.
		html.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		html.setFont(DEFAULT_FONT);
		html.setEditable(false);
		html.setOpaque(false);
		return createDialogPanel(iconPath, html);
	}

	private static JPanel createDialogPanel(String iconPath, javax.swing.JComponent messageComponent) {
		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.add(new JLabel(UpdateManagerAbstractClass.getIconImage(iconPath)), BorderLayout.WEST);
		panel.add(messageComponent, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * The location the launcher handed over (windowPositionX/Y), else the frame centred on the
	 * screen.
	 */
	public static Point createAppropriateLocationOfMainFrame(IFixApplication application) {
		AppContext context = application.getContext();
		// A position of 0,0 counts as not handed over, so a frame asked to open at 0,0 is centred.
		if (context.getMainFrameX() != 0 || context.getMainFrameY() != 0) {
			return new Point(context.getMainFrameX(), context.getMainFrameY());
		}
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frame = createAppropriateDimensionOfMainFrame(application);
		// Half the spare space, clamped at 0. A 682 by 685 frame on a 1366 by 768 screen goes to
		// 342, 41; a frame larger than the screen goes to 0.
		return new Point(Math.max(0, (screen.width - frame.width) / 2), Math.max(0, (screen.height - frame.height) / 2));
	}

	/**
	 * The size the launcher handed over (windowWidth/Height), else the default main frame size.
	 */
	public static Dimension createAppropriateDimensionOfMainFrame(IFixApplication application) {
		AppContext context = application.getContext();
		// A zero or negative size falls back to the default.
		int width = context.getMainFrameWidth() > 0 ? context.getMainFrameWidth() : FrameProperties.MAIN_FRAME_WIDTH;
		int height = context.getMainFrameHeight() > 0 ? context.getMainFrameHeight() : FrameProperties.FRAME_HEIGHT;
		return new Dimension(width, height);
	}

	/**
	 * Keeps the frame's size and location in the given file so the launcher opens at the same
	 * place.
	 */
	public static void storeSizeAndLocationOfFrame(File file, int width, int height, int x, int y) throws IOException {
		Properties props = new Properties();
		props.setProperty(WINDOW_WIDTH, Integer.toString(width));
		props.setProperty(WINDOW_HEIGHT, Integer.toString(height));
		props.setProperty(WINDOW_POSITION_X, Integer.toString(x));
		props.setProperty(WINDOW_POSITION_Y, Integer.toString(y));
		// Overwrites the file. Properties.store adds a timestamp comment line even when the
		// comment is null.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}
}
