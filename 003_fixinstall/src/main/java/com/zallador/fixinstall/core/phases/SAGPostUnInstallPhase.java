/*
 * Runs after an uninstall. It first deletes the backup location of each unit whose provisioning
 * status is OK, then deletes the temp location of every unit. A failure while deleting a backup
 * propagates and stops execute. Temp deletion failures are logged one unit at a time, and the loop
 * carries on.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.FixProvStatus;
import com.zallador.fixinstall.core.SAGProvContext;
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

public class SAGPostUnInstallPhase extends SAGProvPhase {

	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostUnInstallPhase.class);
	public SAGPostUnInstallPhase(IProvisioningAgent agent) {
		super("post_uninstall_phase", agent);
	}

	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit,
			Map<String, Object> params) {
		logger.debug("->getActions");
		logger.debug("<-getActions");
		return new ArrayList<FixActionWrapper>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context,
			IProgressMonitor monitor) throws Exception {
		logger.debug("->execute");
		for (IInstallableUnit iu : ius) {
			FixProvStatus status = context.getProvStatus(iu);
			// Backups of units whose status is not OK are kept.
			if(status.isOK()){
				delete(context.getBackupLocation(iu));
			}
		}
		
		for (IInstallableUnit iu : ius) {
			try
			{
				delete(context.getTempLocation(iu));	
			}
			catch (Exception ex){
				logger.error("Error in deleting temp store", ex);
			}
			
		}
		logger.debug("<-execute");
	}
	
	private void delete(File file)
    {
        // A path that does not exist is skipped without error.
        if (!file.exists()) return;
        if (file.isFile())
        {
        	CommonFileUtil.delete(file);
        }
        else if (file.isDirectory())
        {
            // Children are deleted depth-first, so a directory is emptied before it is deleted
            // itself.
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                delete(files[i]);
            }
            CommonFileUtil.delete(file);
        }
    }
	

}
