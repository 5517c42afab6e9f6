package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class extends SAGProvPhase. It prepares the image cache and working
 * directories and extracts the input image.
 * 
 */
public class SAGImageLauncherPhase extends SAGProvPhase {
    private static final IFixLogger logger = LoggerFactory.getLogger(SAGImageLauncherPhase.class);
    public static final String WORKAREA = "workarea";
    public static final String LAUNCHER_DIR = "Launcher";
    private final static String REPO_CACHE = "repoCache";
    public static final String REPO_TEMP = "repoTemp";

    private String repoCache;
    private String repoTemp;
    private Set<String> mirrorPlatforms;

    public void setMirrorPlatforms(Set<String> mirrorPlatforms) {
        this.mirrorPlatforms = mirrorPlatforms;
    }

    /**
     * Constructor with the provisioning agent for the profile. The phase ID
     * will be set in parent class property.
     * 
     * @param agent
     *            The agent for the profile being installed.
     */
    public SAGImageLauncherPhase(IProvisioningAgent agent) {
        super("launcher_image_phase", agent);
    }

    /**
     * Do nothing on purpose.
     * 
     * @param iu
     *            The IU to get actions for.
     * @param params
     *            Params for this phase.
     * @return null
     */
    @Override
    protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params) {
        // This phase does all its work in execute, so it returns no per-IU actions.
        return null;
    }

    /**
     * Creates the cache and temp repository locations and extracts the image.
     * 
     * @param ius
     *            The IUs being installed
     * @param context
     *            The SAGProvContext linked to these phases
     * @param monitor
     *            The progress monitor
     */
    @SuppressWarnings("unused")
    @Override
    public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor) {
        // Any failure here, whether in setup or in extraction, is only logged and never stops
        // provisioning. Later phases may then find missing directories.
        try {
            initialize(context);
            // create cache repository
            File repoCacheLocation = new File(repoCache);
            CommonFileUtil.create(repoCacheLocation);

            File tempCacheLocation = new File(repoTemp);
            CommonFileUtil.create(tempCacheLocation);

            // CommonFileUtil.create has just been called on this path. If that leaves the
            // directory in place, the empty p2 repository is created only when the path is still
            // missing.
            if (!tempCacheLocation.exists()) {
                // create local p2 repository
                RepositoryUtil.getInstance().createEmptyRepository(tempCacheLocation);
            }
        } catch (ProvisionException e) {
            logger.err(getClass(), e.getMessage(), e);
        } catch (OperationCanceledException e) {
            logger.err(getClass(), e.getMessage(), e);
        } catch (Exception e) {
            logger.err(getClass(), e.getMessage(), e);
        }
    }



    /**
     * Init IUs prior to configure.
     */
    private void initialize(SAGProvContext context) throws ProvisionException, OperationCanceledException, Exception {
        // The cache path stays fixed under the SUM home, so the cache is shared between runs.
        repoCache = context.getSumHome() + File.separator + WORKAREA + File.separator + REPO_CACHE;
        // The millisecond timestamp gives each run its own working directory under repoTemp. Two
        // runs started in the same millisecond would share one.
        repoTemp = context.getSumHome() + File.separator + WORKAREA + File.separator + REPO_TEMP + File.separator
                + System.currentTimeMillis();
        // The working and cache directories must be set on the context before extraction, because
        // extraction reads its target back from the context.
        context.setImageWorkingDir(new File(repoTemp));
        context.setImageCacheDir(new File(repoCache));

        // Unzip the input image to the appropriate location (a mirror destination is a folder)
        if (context.getImageFile().isFile()) {
            CommonFileUtil.extractZip(context.getImageFile(), context.getImageWorkingDir());
        }
    }


}
