/*
 * Drains a child process's standard output and error streams on two background reader threads so
 * the process cannot stall on a full pipe, and can keep the text for later retrieval. The
 * constructor starts both readers at once, so it must get the process before anything else reads
 * its streams. waitFor starts a helper thread that waits for the process, joins both readers and
 * then closes their streams. The caller blocks on that helper either without limit or for a polled
 * number of seconds. The getters are meant to be read after waitFor returns.
 */
package com.zallador.fixinstall.actions.utils;

import com.zallador.fixinstall.framework.IFixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ProcessOutputConsumer {

	private Process process;
	private ReaderThread outputConsumer;
	private ReaderThread errorConsumer;
	
	private IFixLogger logger;

	public ProcessOutputConsumer(Process process, IFixLogger logger) {
		this(process,false,logger);
	}
	
	public ProcessOutputConsumer(Process process, boolean preserveOutput,IFixLogger logger) {
		this.process = process;
		this.logger = logger;
		outputConsumer = new ReaderThread(process.getInputStream(), preserveOutput,logger);
		errorConsumer = new ReaderThread(process.getErrorStream(), preserveOutput,logger);
		outputConsumer.start();
		errorConsumer.start();
	}

	public void waitFor() {
		waitFor(-1);
	}

	public void waitFor(long timeout) {
		Thread waitingThread = new Thread() {
			public void run() {
				try {					
					process.waitFor();
					// Wait to finish reading output(error and normal)
					// because some of the the output data may not have been read before others
					outputConsumer.join();
					errorConsumer.join();					
				} catch (InterruptedException ie) {
					logger.warn("Process consumer thread has been interupted. It is possible that it did not read the complete output of the process.");
				} finally {
					close();
				}
			}
		};
		waitingThread.start();

		// The timeout is in seconds. Converting to milliseconds keeps -1 negative (-1000), which
		// selects the unbounded join below, while 0 skips the polling loop and returns at once.
		timeout = timeout * 1000;

		if(timeout < 0) {
			try {
				waitingThread.join();
			} catch (InterruptedException ie) {
				logger.warn("Process consumer thread has been interupted, probably before the process has finished");
			}
		} else {
			int st = 100;
			long time = 0;
			// Polls in 100 ms steps, so a 2 second timeout checks up to 20 times. When the timeout
			// expires this method returns while the helper thread keeps waiting in the background.
			while(waitingThread.isAlive() && time < timeout) {
				try { 
					Thread.sleep(st);
				} catch (InterruptedException e) {}
				time += st;
			}
		}
	}
	
	public void close() {
            outputConsumer.close();
            errorConsumer.close();
	}
	
	public String getOutputData(){
	    return this.outputConsumer.result.toString();
	}
	
	public String getErrorData(){
            return this.errorConsumer.result.toString();
	}
	
	/**
	 * Process.exitValue throws IllegalThreadStateException while the process is still running, so
	 * call this only after waitFor has seen it end.
	 */
	public int getExitCode(){
	    return this.process.exitValue();
	}

	private static class ReaderThread extends Thread {

		public InputStreamReader input;
		public StringBuilder result = new StringBuilder();
		private IFixLogger logger;
		
		private boolean preserveOutput;

		public ReaderThread(final InputStream inputStream, boolean preserveOutput_, IFixLogger logger_) {
			try {
				preserveOutput = preserveOutput_;
				logger = logger_;
				input = new InputStreamReader(inputStream, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
			    logger.warn("Can't create \"UTF-8\" based input stream.");
			}
		}
		
		public void run() {
			try {
					char[] buffer = new char[8192];
					int i;
					// Reading goes on to end of input even when nothing is kept, so the pipe is
					// always emptied.
					while ((i = input.read(buffer)) != -1) {
						if(preserveOutput) result.append(buffer, 0, i);
					}
			} catch (Exception e) {
			    logger.warn("A problem has occurred during the consumtion of process output: "+e.getMessage());
			} finally {
				close();
			}
		}
		
		public void close() {
		    logger.debug("ReaderThread> Closing streams after exec of process");
		    try {
		        input.close();
		    } catch(IOException ioe) {
		        logger.warn("Can't close process input stream.");
		    }
		}
	}
}
