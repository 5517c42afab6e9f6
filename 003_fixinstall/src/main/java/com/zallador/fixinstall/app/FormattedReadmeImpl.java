package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFormattedReadme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A readme ready for display: either the text of a local readme file (setLocalFile, then format)
 * or a text given directly, such as an error message.
 */
public class FormattedReadmeImpl implements IFormattedReadme {

	private File localFile;
	private String text;

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Reads the local file's text (UTF-8) with its line ends made '\n'.
	 */
	public void format() throws IOException {
		// Needs setLocalFile first. Malformed UTF-8 bytes become replacement characters rather
		// than an error.
		String content = new String(Files.readAllBytes(localFile.toPath()), StandardCharsets.UTF_8);
		// "\r\n" is replaced first, so a Windows line end becomes one '\n' rather than two.
		text = content.replace("\r\n", "\n").replace('\r', '\n');
	}

	@Override
	public String getText() {
		return text;
	}
}
