package com.zallador.fixinstall.guiinstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.JEditorPane;

/**
 * Read-only pane showing a readme read from a UTF-8 stream: HTML text is rendered, any other text
 * is shown as it is.
 */
public class HtmlPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public HtmlPane(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read;
		// The whole stream is read into memory; it is not closed here.
		while ((read = in.read(buf)) > -1) {
			bytes.write(buf, 0, read);
		}
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);

		setEditable(false);
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		// Any "<html", in any case and anywhere in the text, makes it HTML.
		setContentType(text.toLowerCase(Locale.ENGLISH).contains("<html") ? "text/html" : "text/plain");
		setText(text);
		// The pane opens at the top instead of at the end of the text.
		setCaretPosition(0);
	}
}
