/*
 * Defines a provisioning phase registered under the name "pre_image_phase" that supplies no fix
 * actions for any installable unit and whose execute step leaves units, context and monitor
 * untouched.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.processors.FixActionWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SAGPreImagePhase extends SAGProvPhase
{
	public SAGPreImagePhase(IProvisioningAgent agent)
	{
		super("pre_image_phase", agent);
	}
	/**
	 * A fresh empty list is returned for each unit, so callers iterating this phase's actions do
	 * nothing.
	 */
	protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> tempMap) throws Exception
	{
		return new ArrayList<FixActionWrapper>();
	}
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor) throws Exception
	{
	}
}
