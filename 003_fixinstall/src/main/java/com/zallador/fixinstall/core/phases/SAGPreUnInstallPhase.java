/*
 * Sets up each fix before it is uninstalled and stores the results on the shared SAGProvContext.
 * For every installable unit, execute records a backup folder and a temp folder named after the
 * unit's id and version under the install directory. It also caches the unit's target products and
 * the products listed in its affected-products property. It then initializes the unit's status and
 * counts its actions, in that order, after the paths and product sets are stored. The phase adds
 * no actions of its own, because getActions returns an empty list.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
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

public class SAGPreUnInstallPhase extends SAGProvPhase {

	private final static IFixLogger logger = LoggerFactory.getLogger(SAGPreUnInstallPhase.class); 
	
	
	public SAGPreUnInstallPhase(IProvisioningAgent agent) {
		super("pre_uninstall_phase", agent);
	}

	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit,Map<String, Object> params) {
		// Contributes no actions, so all of this phase's work happens in execute; the two debug
		// lines only mark entry and exit.
		logger.debug("->getActions");
		logger.debug("<-getActions");
		return new ArrayList<>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor) throws Exception {
		logger.debug("->execute");
		
		for (IInstallableUnit iu : ius) {
			String fixName = iu.getId();
			String fixVersion = iu.getVersion().toString();
			// Both folders share this key: for id fixA and version 1.0.0 it is fixA_1.0.0, giving
			// <install dir>/install/fix/backup/fixA_1.0.0 and <install
			// dir>/install/fix/temp/fixA_1.0.0.
			String fixNameVersion = fixName + '_' + fixVersion; 
			//get SUM backup and temp location of this fix iu
			File webmHome = context.getInstallDir();
			File backupParent = new File(webmHome,"install/fix/backup");
			File tempParent = new File(webmHome,"install/fix/temp");
			
			File backupLocation = new File(backupParent,fixNameVersion);
			File tempLocation = new File(tempParent,fixNameVersion);
			
			context.setBacupLocation(iu, backupLocation);
			context.setTempLocation(iu, tempLocation);
			
			//get target products from sum's fix installation and cache in context
	        InstallationImpl instllationImpl = (InstallationImpl) context.getInstallation();
	        // The cast requires the context's installation to be an InstallationImpl; any other
	        // implementation throws ClassCastException here and stops the loop for the remaining
	        // units.
	        context.setTargetProducts(iu, instllationImpl.getTargetFixProducts(iu));
	        
	        //calculate affected products of fix and cache in context
			Collection<IFixProduct> affectedProdcts = getAffectedProducts(iu, context);
			context.addAffectedProducts(iu, affectedProdcts);
			//Initialize the status context
			context.initializeProvStatus(iu);
			//set number of actions of this fix
			CoreUtil.countActions(iu, context);
		}
		
		logger.debug("<-execute");	
	}

	
	/**
	 * Splits the comma-separated ids in the unit's affected-products property and resolves each
	 * through the installation, for example "p1, p2" gives p1 from substring(0,2), then start=3
	 * and " p2" trimmed to p2. A missing or empty property gives an empty collection.
	 */
	private Collection<IFixProduct> getAffectedProducts(IInstallableUnit iu, SAGProvContext context) {
        logger.debug("->getAffectedProducts");
        Collection<IFixProduct> ret = new ArrayList<>();
        String affectedProducts = iu.getProperty("com.zallador.wm.fix.affectedProducts");
        if (affectedProducts != null && !affectedProducts.isEmpty()) {
            // The marker value, matched in any case, is replaced by the list SCGUtil derives from
            // it before splitting.
            if (affectedProducts.equalsIgnoreCase("SCGAffectedProducts")) {
                affectedProducts = SCGUtil.getSCGAffectedProducts(affectedProducts);
            }
            int index = 0;
            int start = 0;
            // walk the comma separated product id list
            while (true) {
                index = affectedProducts.indexOf(',', start);
                String productId = null;
                if (index >= 0) {
                    productId = affectedProducts.substring(start, index);
                } else {
                    productId = affectedProducts.substring(start);
                }
                productId = productId.trim();
                IFixProduct product = context.getInstallation().getFixProduct(productId);
                // Ids the installation does not resolve are dropped silently, so the result can be
                // shorter than the listed ids or empty.
                if (product != null) {
                    ret.add(product);
                }
                // The loop breaks only after the last segment is handled, so a list without commas
                // still yields its single id, and a trailing comma leads to one more lookup with
                // an empty id.
                if (index < 0) {
                    break;
                }
                start = index + 1;
            }
        }
        logger.debug("<-getAffectedProducts");
        return ret;
	}

}
