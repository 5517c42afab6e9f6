/*
 * Builds the actions for uninstalling one fix from an instruction file kept in that fix's backup
 * folder. The caller passes the context and phase id in the params map. When the file is gone, a
 * warning is logged and an empty action list is returned, so the phase runs without actions for
 * that unit.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.InstructionReader;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SAGUnInstallPhase extends SAGProvPhase {

	private final static IFixLogger logger = LoggerFactory.getLogger(SAGUnInstallPhase.class); 

	/**
	 * The phase id comes from the caller, so the same class can serve several uninstall phases.
	 */
	public SAGUnInstallPhase(String phaseId, IProvisioningAgent agent) {
		super(phaseId, agent);
	}

	
	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit, Map<String, Object> params) throws Exception {
		logger.debug("->getActions");
		
		// Both values must be in params under these exact keys; a missing context throws
		// NullPointerException at getBackupLocation.
		SAGProvContext context =(SAGProvContext)params.get("SAGProvContext");
		String phaseId = (String) params.get("phaseId");

		File backupLocation = context.getBackupLocation(unit);
		File instructionFile = new File(backupLocation, "uninstall_instructions.txt");
		
		boolean skipPhase = false;
	
		// A missing file is treated as a fix that may be only partly uninstalled, and the unit's
		// actions for this phase are skipped.
		if (!instructionFile.exists()){
			logger.warn(
					"Official fix " + unit.getId() + '_' + unit.getVersion() + " may not be uninstalled completely " +
					"as the uninstall instructions and backup store no longer exist at " + backupLocation.getAbsolutePath());
			skipPhase = true;
		}
		
		Collection<FixActionWrapper> actions= null;
		
		if (!skipPhase){
			InputStream stream = new FileInputStream(instructionFile);
			// The file is read as UTF-8, and InstructionReader turns it into actions for the given
			// phase id, context and unit.
			actions = InstructionReader.readInstructions(new InputStreamReader(stream, StandardCharsets.UTF_8), phaseId, context, unit);
		}else{
			actions = new ArrayList<>();
		}

		logger.debug("<-getActions");
		return actions;
	}

}
