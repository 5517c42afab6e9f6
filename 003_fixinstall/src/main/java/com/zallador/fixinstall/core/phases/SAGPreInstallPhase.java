/*
 * Prepares each unit before install. It creates the unit's temp and backup directories under the
 * install directory and records both in the context. It also records the target products, the
 * affected products parsed from a unit property, and the fix package, and finally initialises the
 * unit's provisioning status. setupBackupDir, setupTempDir and getFixNameVersion are static so
 * other phases can reuse them; SAGPreRevertPhase calls setupBackupDir.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.UnInstallInstructionWriter;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.SCGUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SAGPreInstallPhase extends SAGProvPhase {

	/**
	 * Resolved against the context's install directory, for example
	 * <installDir>/install/fix/temp/<id>_<version>.
	 */
	private static final String FIX_TEMP_DIR = "install/fix/temp";
	private static final String FIX_BACKUP_DIR = "install/fix/backup";


	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPreInstallPhase.class);
	public SAGPreInstallPhase(IProvisioningAgent agent) {
		super("pre_install_phase", agent);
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
			setupTempDir(iu, context);
			setupBackupDir(iu, context);
			InstallationImpl instllationImpl = (InstallationImpl)context.getInstallation();
			context.setTargetProducts(iu, instllationImpl.getTargetFixProducts(iu));
			Collection<IFixProduct> affectedProdcts = getAffectedProducts(iu, context);
			context.addAffectedProducts(iu, affectedProdcts);
			// Only the unit's first artifact is used; a unit with no artifacts makes next() throw
			// NoSuchElementException.
			File fixPackage = CoreUtil.getFixPackage(iu.getArtifacts().iterator().next(), context.getAgent());
			context.setFixPackage(iu, fixPackage);
			// The status is initialised last, after every other per-unit value has been stored in
			// the context.
			context.initializeProvStatus(iu);
		}
		logger.debug("<-execute");
	}


	public static void setupBackupDir(IInstallableUnit iu, SAGProvContext context)
	{
		String fixNameVersion = getFixNameVersion(iu);	
		File webmHome = context.getInstallDir();
		File backupParent = new File(webmHome, FIX_BACKUP_DIR);
		File backupLocation = new File(backupParent, fixNameVersion);
		// The create call is skipped only for an OSGi fix reinstall whose backup directory already
		// exists, so that directory is left as it is.
		if( !context.isOSGIFixReinstall(iu) || ! backupLocation.exists())
		{
			CommonFileUtil.create(backupLocation);
		}
		context.setBacupLocation(iu, backupLocation);
		// The uninstall instruction writer is tied to this backup location.
		context.setInstructionWriter(iu, new UnInstallInstructionWriter(backupLocation, iu));
	}

	public static void setupTempDir(IInstallableUnit iu, SAGProvContext context)
	{
		String fixNameVersion = getFixNameVersion(iu);		
		File webmHome = context.getInstallDir();
		File tempParent = new File(webmHome, FIX_TEMP_DIR);
		File tempLocation = new File(tempParent, fixNameVersion);
		CommonFileUtil.create(tempLocation);
		context.setTempLocation(iu, tempLocation);
	}
	
	public static String getFixNameVersion(IInstallableUnit iu)
	{
		String fixName = iu.getId();		
		String fixVersion = iu.getVersion().toString();
		
		// Example: id "X" and version "1.0.0" give "X_1.0.0", which names both the temp and backup
		// directories.
		String fixNameVersion = fixName + "_" + fixVersion;
		return fixNameVersion;
	}
	
	private Collection<IFixProduct> getAffectedProducts( IInstallableUnit iu, SAGProvContext context){
		logger.debug("->getAffectedProducts");
		Collection<IFixProduct> ret = new ArrayList<IFixProduct>();
		String affectedProducts  = iu.getProperty("com.zallador.wm.fix.affectedProducts");
		if (affectedProducts != null && !affectedProducts.isEmpty()){
			// The property is a comma-separated list of product ids. The special value
			// SCGAffectedProducts, in any case, is first replaced by the list from SCGUtil.
			if (affectedProducts.equalsIgnoreCase("SCGAffectedProducts"))
			{
				affectedProducts = SCGUtil.getSCGAffectedProducts(affectedProducts);
			}
			// split the comma-separated affected products and look up each IFixProduct
			int index = 0;
			int start = 0;
			// Example for "a, b": index 1 yields "a" and start becomes 2; then index -1 yields "
			// b", trimmed to "b", and the loop stops. Ids whose lookup returns null are dropped.
			while(true){
				
				index = affectedProducts.indexOf(',', start);
				String productId = null;
				if (index >= 0){
					productId = affectedProducts.substring(start, index);
				}else {
					productId = affectedProducts.substring(start);
				}
				productId = productId.trim();
				IFixProduct product = context.getInstallation().getFixProduct(productId);
				if (product != null){
					ret.add(product);
				}
				if (index < 0){
					break;
				}
				start = index + 1;
			}
		}
		logger.debug("<-getAffectedProducts");
		return ret;
	}

}
