package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.InstructionReader;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class extends SAGProvPhase. Installation instructions should be read
 * from metadata and a set of actions should be created for these instructions.
 * These actions should be run using ActionSet. There are multiple providers
 * registered for these actions.
 * 
 */
public class SAGInstallPhase extends SAGProvPhase {
    private static final IFixLogger logger = LoggerFactory.getLogger(SAGInstallPhase.class);

    /**
     * Constructor with an phase ID and the provisioning agent for the profile.
     * 
     * @param phaseId
     *            The phase ID.
     * @param agent
     *            The agent for the profile being installed.
     */

    public SAGInstallPhase(String phaseId, IProvisioningAgent agent) {
        super(phaseId, agent);
    }

    /**
     * Get a set of actions for setup phase by reading instructions from meta
     * data.
     * 
     * @param iu
     *            The IU to get actions for.
     * @param params
     *            Params for this phase.
     * @return The set of action for this IU.
     */
    @Override
    protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params) throws Exception {
        logger.debug("->getActions");

        Collection<FixActionWrapper> actions = null;
        try {
            SAGProvContext context = (SAGProvContext) params.get("SAGProvContext");
            IProvisioningAgent agent = (IProvisioningAgent) params.get("agent");
            String phaseId = (String) params.get("phaseId");

            // Only the first artifact of the IU is used. An IU with no artifacts throws
            // NoSuchElementException here.
            File fixPackage = CoreUtil.getFixPackage(iu.getArtifacts().iterator().next(), agent);

            String strZipFilePath = fixPackage.getAbsolutePath();

            logger.debug("Openning: " + strZipFilePath);

            ZipFile zipFile = new ZipFile(strZipFilePath);

            InputStream is = null;

            try {
                // The instruction file must sit at this path inside the fix package. If the entry
                // is absent, getEntry returns null and the call on the next line is expected to
                // fail.
                ZipEntry entryInstructions = zipFile.getEntry("META-INF/instructions.txt");

                is = zipFile.getInputStream(entryInstructions);

                actions = InstructionReader.readInstructions(is, phaseId, context, iu);
            } finally {
                // The zip file is closed before its entry stream. Either close can throw and skip
                // the other close.
                if (zipFile != null)
                    zipFile.close();
                if (is != null)
                    is.close();
            }
        } catch(Exception ex) {
            // The error is logged with the IU and params and then rethrown, so the caller still
            // sees the failure.
            logger.error("Exception in getting actions for:" + iu + " params:" + params, ex); 
            throw ex;
        }
        logger.debug("<-getActions");
        return actions;
    }
}
