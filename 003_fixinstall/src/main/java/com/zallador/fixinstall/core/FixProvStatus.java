/*
 * Collects the results of the actions run for one installable unit and sums them up. The unit
 * counts as OK only when every recorded action status is OK, and an empty list counts as OK.
 * logStatus and getDialogs walk the same list to log outcomes and to gather the dialogs the
 * actions produced.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class FixProvStatus {

	IInstallableUnit iu;
	Collection<FixActionStatus> actionStatus;

	public FixProvStatus(IInstallableUnit iu) {
		this.iu = iu;
		actionStatus = new ArrayList<FixActionStatus>();
	}

	public void addActionStatus(FixActionStatus status) {
		actionStatus.add(status);
	}

	public boolean isOK() {
		return isOK(null);
	}
	
	/**
	 * Checks every status rather than stopping at the first failure, so with a logger each failing
	 * status logs itself.
	 */
	public boolean isOK(IFixLogger logger) {
		boolean result = true;
		for (FixActionStatus status : actionStatus) {
			if (!status.isOK()) {
				if (logger != null) {
					status.logStatus(logger);
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * Prints a summary line, then an error for each failing action, and finally lets every status
	 * log its own details; failing statuses have also logged themselves during the isOK call.
	 */
	public void logStatus(IFixLogger logger) {
		String strFixDisplayNameIdVersion = getFixNameVersion()+" "+iu.getId()+" "+iu.getVersion();
		if(isOK(logger)) {
			logger.info("Fix name:"+strFixDisplayNameIdVersion+" Status : OK");
		} else {
			logger.error("Failed action executions for fix name: " + strFixDisplayNameIdVersion +" Status : Error");
			for (FixActionStatus status : actionStatus) {
				if (!status.isOK()) {
					logger.err(getClass(),"Action status for fix: '"+strFixDisplayNameIdVersion+"' "+status.getStatus());
				}
			}
		}
		for (FixActionStatus status : actionStatus) {
			status.logStatus(logger);
		}
	}
	
	public String getFixNameVersion() {		
		return CoreUtil.getFixDisplayName(iu);
	}

	public Collection<IFixDialog> getDialogs() {
		// A set drops dialogs that are equal by their own equals, so one reported by several
		// actions appears once.
		Set<IFixDialog> dialogs = new HashSet<IFixDialog>();
		for (FixActionStatus status : actionStatus) {
			dialogs.addAll(status.getDialogs());
		}
		return dialogs;
	}

	public Collection<FixActionStatus> getActionsStatus() {
		return actionStatus;
	}
}
