/*
 * Removes one key from a properties file under the installation base directory, using
 * CommentedProperties to load and store it. During install it first reads the current value so
 * uninstall can put it back with a setProperty instruction. Every failure, including a missing key
 * argument or file, becomes an ERROR status on the response.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.actions.Activator;
import com.zallador.fixinstall.core.utils.CommentedProperties;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class DeleteProperty implements IFixAction {

	public String getName() {
		return "deleteProperty";
	}
	
	public boolean isSingleton() {
		return false;
	}
	
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		try {			
			String file = args.get("file");
			String key = args.get("key");
			CommentedProperties prop = null;

			if (key == null) {
				throw new Exception("The key argument is not specified");
			}

			String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();	
			String filepath = installDir + File.separator + file;

			File fp = new File(filepath);
			if (!fp.exists()) {
				throw new FileNotFoundException("File Not Found " + fp.getAbsolutePath());
			}
			
			// Boolean.valueOf gives false when ignoreEscape is absent.
			prop = new CommentedProperties(Boolean.valueOf(args.get("ignoreEscape")));

			FileInputStream fis = new FileInputStream(fp);
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			
			String strVal = prop.getProperty(key);
			
			// A key that was absent produces no uninstall instruction, since there is no value to
			// restore.
			if(context.isInstall() && strVal != null){
				IInstruction instruction = FixFrameworkUtil.createInstruction("setProperty");
				instruction.addArg("file", file);
				instruction.addArg("key", key);
				instruction.addArg("value", strVal);
				// The restoring action gets overwrite=true and, when one was given, the same
				// ignoreEscape flag this call used.
				instruction.addArg("overwrite", "true");
				if(args.get("ignoreEscape") != null) instruction.addArg("ignoreEscape", args.get("ignoreEscape"));
				response.addUnInstallInstruction(instruction);
			}
			
			prop.remove(key);
			
			// The file is rewritten even when the key was not present.
			FileOutputStream os = new FileOutputStream(fp);
			try {
				prop.store(os, null, key);
			} finally {
				os.close();
			}
			response.setStatus(Status.OK_STATUS);
		} catch (FileNotFoundException ex) {
			response.setStatus(new Status(Status.ERROR, Activator.ID,ex.getMessage(),ex));
		} catch (Exception ex) {
			response.setStatus(new Status(Status.ERROR, Activator.ID,ex.getMessage(),ex));
		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
