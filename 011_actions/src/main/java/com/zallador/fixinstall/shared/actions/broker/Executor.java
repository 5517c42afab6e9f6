/*
 * Builds a command array from cmd plus args, launches it as an external process, and captures its
 * standard and error streams into in-memory buffers through two reader threads. The caller fills
 * cmd and args, then calls execute; getOutput, getErrorOutput and getAllOutput read the buffers
 * afterwards. Each InputStreamThread polls its stream until its done flag is set, then makes one
 * last read. A nonzero exit code causes the code and both outputs to be logged, and an exception
 * leaves the result at -1.
 */
package com.zallador.fixinstall.shared.actions.broker;

import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs an external command with arguments and collects its standard and error output.
 */
public class Executor {
	private IFixLogger logger = null;

	public StringBuffer cmd;

	public ArrayList<String> args;

	public InputStreamThread out;

	public InputStreamThread err;

	public int result;

	public Executor(IFixLogger logger) {
		this.logger = logger;
		cmd = new StringBuffer();
		args = new ArrayList<>();
		out = new InputStreamThread();
		err = new InputStreamThread();
	}

	public int execute() {
		return execute(null);
	}
	
	/**
	 * Same as {@link #execute()}, but environment variables can be added for the process.
	 * 
	 * @param envp
	 * @return returns "0" if successful, anything else in all other cases
	 */
	public int execute(String[] envp) {
		// -1 stays the return value if launching or waiting throws, so callers still see a
		// failure.
		result = -1;
		try {
			// Slot 0 holds the program and the args follow in order; for example, cmd "ls" with
			// args ["-l"] gives ["ls","-l"].
			String cmdarray[] = new String[args.size() + 1];
			cmdarray[0] = cmd.toString();
			for (int i=0; i<args.size(); i++) {
				cmdarray[i+1] = args.get(i);
			}	
			Process p = null;
			if (envp != null){
				p = Runtime.getRuntime().exec(cmdarray, envp);
			} else {
				p = Runtime.getRuntime().exec(cmdarray);
			}

			// The streams must be attached before start, because run reads from r straight away.
			out.setInputStream(p.getInputStream());
			err.setInputStream(p.getErrorStream());
	  		out.start();
			err.start();
			
			result = p.waitFor();
			// let the reader threads drain the remaining output before it is logged
			out.done = true;
			err.done = true;
			out.join();
			err.join();
			if (result != 0){
				logger.console(Messages.BrokerExecutor_ERROR_MESSAGE+result);
				logger.console(Messages.BrokerExecutor_ERROR_MESSAGE+err.toString());
				logger.console(Messages.BrokerExecutor_ERROR_MESSAGE+out.toString());
			}
		}
	    catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	static class InputStreamThread extends Thread { 
		BufferedReader r = null;
		CharArrayWriter cw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(cw);
		/**
		 * execute sets this after the process exits, so run stops polling and does one final read.
		 */
		boolean done = false;
		
		public void setInputStream(InputStream is) {
			try{
				r = new BufferedReader(new InputStreamReader(is, "UTF8"));
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		}
		
		@Override
		public void run() {
			try {
				while (!done) {
					read();
					// Polls every 200 ms; read loops only while ready() reports pending data, so
					// it returns when nothing is pending instead of blocking.
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
			}
			read();
		}
		
		public void read() {
			try {
				while (r.ready()) {
					String str = r.readLine();
					pw.println(str);
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public String toString() {
			return cw.toString();
		}
	}
	
	public String getOutput(){
		return out.toString();
	}
	public String getErrorOutput(){
		return err.toString();
	}
	
	/**
	 * Standard output comes first, then the platform line separator, then error output.
	 */
	public String getAllOutput(){
		StringBuffer sb = new StringBuffer();
		sb.append(getOutput());
		sb.append(System.getProperty("line.separator"));
		sb.append(getErrorOutput());
		return sb.toString();
	}
	public static void main(String[] srgs){
		List<String> list = new ArrayList<String>();
		String s="aw_broker82";
		String s1 = "aw_broker71";
		String s2 = "aw_broker83";
		list.add(s);
		list.add(s1);
		list.add(s2);
		class ReverseComparator implements Comparator<String> {
			@Override
			public int compare(String arg0, String arg1) {
				return arg1.compareTo(arg0);
			}
		}
		Collections.sort(list, new ReverseComparator());
	}
}
