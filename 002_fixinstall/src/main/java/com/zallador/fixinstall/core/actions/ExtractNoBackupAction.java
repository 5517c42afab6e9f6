/*
 * Runs the extract action with backups always off, by writing skipBackup=true into the caller's
 * argument map before delegating, so no backup zip or restore instructions are produced.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;

import java.util.Map;

public class ExtractNoBackupAction extends ExtractAction {

	public String getName() {
		return "extractNoBackup";
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		args.put("skipBackup", "true");
		return super.execute(context, args);
	}
}
