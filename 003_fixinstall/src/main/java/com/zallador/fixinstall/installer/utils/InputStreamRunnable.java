/*
 * Declares a Runnable that holds an input stream and an IOException slot, since run cannot throw
 * checked exceptions.
 */
package com.zallador.fixinstall.installer.utils;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamRunnable extends Runnable {
	void setInputStream(InputStream aInputStream);
	InputStream getInputStream();
	void setIOException(IOException aIOE);
	IOException getIOException();
}
