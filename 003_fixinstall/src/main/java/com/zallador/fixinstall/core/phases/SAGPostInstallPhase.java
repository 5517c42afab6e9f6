/*
 * Writes each unit's uninstall instructions to disk and then removes each unit's temporary
 * location. All writes finish before any deletion starts. An exception from a write stops the
 * phase, while a failed deletion is logged and the loop moves on to the next unit.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.UnInstallInstructionWriter;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Cleanup temporary files & write uninstall instructions to disk
 */

public class SAGPostInstallPhase extends SAGProvPhase {
	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostInstallPhase.class);

	public SAGPostInstallPhase(IProvisioningAgent agent) {
		super("post_install_phase", agent);
	}

	/**
	 * This phase contributes no per-unit actions; a new empty list is returned.
	 */
	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit, Map<String, Object> params) {
		logger.debug("->getActions");
		logger.debug("<-getActions");
		return new ArrayList<>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor)
			throws Exception {
		logger.debug("->execute");
		// An exception here ends execute before any temporary store is deleted.
		for (IInstallableUnit iu : ius) {
			UnInstallInstructionWriter writer = context.getInstructionWriter(iu);
			writer.write();
		}

		// delete all the temp location stores
		for (IInstallableUnit iu : ius) {
			// The try sits inside the loop so that one failed deletion does not stop the others.
			try {
				delete(context.getTempLocation(iu));

			} catch (Exception ex) {
				logger.error("Error in deleting temp store", ex);
			}
		}
		logger.debug("<-execute");
	}

	/**
	 * Deletes depth-first, so a directory's children are removed before the directory itself; a
	 * missing path is ignored.
	 */
	private void delete(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {
			CommonFileUtil.delete(file);

		} else if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
			CommonFileUtil.delete(file);
		}
	}
}
