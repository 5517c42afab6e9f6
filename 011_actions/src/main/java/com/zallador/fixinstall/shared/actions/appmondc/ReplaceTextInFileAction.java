/*
 * Rewrites one text file under the target installation's base directory, replacing every match of
 * a pattern with new text. execute stores the context logger in a field and hands off to
 * replaceTextInFile, which checks the arguments, builds the path and calls replace only when the
 * file exists. replace reads the whole file, substitutes, and writes the result back in place.
 */
package com.zallador.fixinstall.shared.actions.appmondc;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReplaceTextInFileAction implements IFixAction {

	@Override
	public String getName() {
		return "replaceTextInFile";
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * Assigned by execute before either private method runs; both log through it without a null
	 * check.
	 */
	IFixLogger logger = null;

	/**
	 * When the helper returns, its response replaces this one outright; when it throws, the OK
	 * status built here becomes ERROR carrying the exception.
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String,String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", null, null));

		logger = context.getLogger();
		if (logger == null) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "No logger"));
		} else {
			try {
				response = replaceTextInFile(context, args);
			} catch (Exception ex) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
			}
		}
		return response;
	}

	private IFixActionResponse replaceTextInFile(IFixActionContext context, Map<String,String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", null, null));
		logger.info("replaceTextInFile()");

		String installDir = null;
		String filename = null;
		String oldstring = null;
		String newstring = null;
		
		installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    	
		// The first missing argument ends the call with ERROR before any file is touched.
		if (! args.containsKey("filename")) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.bind(Messages.APPMONDC_MISSING_PARAM, "filename")));
			return response;
		}
		if (! args.containsKey("oldstring")) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.bind(Messages.APPMONDC_MISSING_PARAM, "oldstring")));
			return response;
		}
		if (! args.containsKey("newstring")) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.bind(Messages.APPMONDC_MISSING_PARAM, "newstring")));
			return response;
		}

		// The argument is appended with no separator, so base /opt/x and filename /a/b.txt give
		// /opt/x/a/b.txt; the argument must start with a separator.
		filename = installDir + args.get("filename");
		oldstring = args.get("oldstring");
		newstring = args.get("newstring");

		logger.info("replaceTextInFile() filename="+filename);
		logger.info("replaceTextInFile() oldstring="+oldstring);
		logger.info("replaceTextInFile() newstring="+newstring);

		// A missing file is not an error: the status stays OK, and its message names the path.
		if (new File(filename).exists()) {
			replace(filename, oldstring, newstring);
		} else {
			String missingFile = Messages.bind(Messages.APPMONDC_MISSING_FILE, filename);
			logger.info("replaceTextInFile() "+missingFile);
			response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", missingFile));
		}
		
		return response;
	}

	private static String NL = System.getProperty("line.separator");

	private void replace(String filename, String oldstring, String newstring) throws Exception {
		File file = new File(filename);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = "", oldtext = "";
		// readLine strips each line ending and the platform separator is added back, so "a\r\nb"
		// read on Unix becomes "a\nb\n", which also gains a final separator.
		while((line = reader.readLine()) != null) {
			oldtext += line + NL;
		}
		reader.close();
		
		// replaceAll reads oldstring as a regular expression and newstring as a replacement
		// pattern, so characters such as . or $ act specially; when nothing matches, the file is
		// still rewritten unchanged.
		String newtext = oldtext.replaceAll(oldstring, newstring);
		// FileWriter truncates the file as soon as it opens, then writes the whole text in the
		// platform default encoding.
		FileWriter writer = new FileWriter(filename);
		writer.write(newtext);writer.close();		
	}

        public String getActionMessage(IFixActionContext context, Map<String,String> args){
            return Messages.APPMONDC_REPLACE_TEXT;
        }
}
