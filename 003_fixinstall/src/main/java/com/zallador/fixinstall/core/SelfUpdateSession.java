/*
 * Checks whether a newer build of the installer's own feature patch exists in the source
 * repository and installs it into the p2 profile named "self". The constructor loads the engine,
 * the "self" profile and the repository before any other method runs. isSelfUpdateAvailable
 * compares the installed patch or feature with the newest matching repository patch. It also
 * compares the class-file version of a downloaded jar with the running JVM. updateSelfProfile
 * plans and performs the swap of the old patch for the new one, records the result in AppContext,
 * and reports failures as an IStatus rather than throwing.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ProvisionStats;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.ISelfUpdateSession;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

public class SelfUpdateSession extends P2CoreSession implements ISelfUpdateSession {

    private final static IFixLogger logger = LoggerFactory
            .getLogger(SelfUpdateSession.class);
    /**
     * Shared with the rest of the application: several methods write results into it (installed
     * and available patch units, admin-rights units, sudo flag, provisioning stats).
     */
    private AppContext appContext;
    /**
     * Unit id of the command-line installer bundle whose jar is downloaded only to read its
     * class-file version.
     */
    private final static String CMDLINEINSTALLER_UNIT_NAME = "com.zallador.fixinstall.cmdlineinstaller";
    //A class in cmd line jar which is common for all SUM code baseline.
    private final static String CMD_APP_CLASS_NAME = "com.zallador.fixinstall.cmdlineinstaller.Application";
    /**
     * Id of the feature patch group that both the installed-patch and the available-patch queries
     * look for.
     */
    private final static String PATCH_UNIT_NAME = "com.zallador.fixinstall.feature.patch.feature.group";
    /**
     * Stays null when the registry has no profile named "self"; isSelfUpdateAvailable tests for
     * that before any query runs against it.
     */
    private IProfile selfProfile = null;

    /**
     * Runs all setup eagerly, so a repository that cannot be loaded makes construction throw
     * instead of yielding a half-ready session.
     */
    public SelfUpdateSession(AppContext iAppContext, IProgressMonitor monitor)
            throws Exception {
        super(iAppContext, iAppContext.getInstallDirectory(), iAppContext.getFixRepo(), iAppContext.isInventoryFile());
        appContext = iAppContext;
        setOnlineMode(AppAction.isOnlineAction(appContext.getAction()));
        // An IMAGE repository forces online mode even when the action alone would leave it off.
        if (appContext.getFixRepo().getRepoType() == FixRepo.RepoType.IMAGE) {
            setOnlineMode(true);
        }
        // Must run after the superclass constructor and online mode are set, because repository
        // loading happens inside it.
        initialize(monitor);
    }

    private void initialize(IProgressMonitor monitor) throws Exception {
        //Initialize the engine
        initializeEngine(new SAGP2UIService(appContext.getEmpowerSession(), true));
        
        // The profile lookup happens before the repository load, so the profile is in place even
        // if the repository step throws.
        this.initializeProfile();

        try {
            //Initialize the repository
            initializeRepo(monitor);
        } catch (Exception e) {
            logger.error("Exception when load of repo:" + fixRepo.getURI().toString() + " exc:" + e.getMessage(), e);
            // For silent installs the failure is also recorded as a detailed error status, since
            // no interactive message is shown.
            if (appContext.isSilentInstall()) {
                String desc = "Failed to load repo " + e.toString();
                Status stat = new Status(Status.ERROR,
                        "com.zallador.fixinstall.core", desc, e);
                CoreUtil.markDetailedError(stat, 25);
            }
            // Rethrown after logging so the constructor fails with the original exception.
            throw e;
        }
    }

    /**
     * Fetches the profile registry service from the p2 agent and looks up the "self" profile,
     * which may be absent.
     */
    private void initializeProfile() {
        /*
         * Obtain the profile registry service
         */
        registry = (IProfileRegistry) agent
                .getService(IProfileRegistry.SERVICE_NAME);

        //it is possible that self is not installed
        selfProfile = registry.getProfile("self");
    }

    /**
     * Finds the patch to offer. The base version comes from the installed patch, else the
     * installed feature, else the default. A build requested in AppContext is tried first, then
     * the newest patch sharing that base's first three segments. A hit is stored in AppContext;
     * the result is null when nothing matches.
     */
    private IInstallableUnit getAvilableSelfUpdatePatch() {
        logger.debug("->getAvilableSelfUpdatePatch");

        //query based on installed unit's version
        IInstallableUnit installedFeature = getInstalledSelfUpdatePatch();
        // When no patch is installed, the base feature's version still fixes the major.minor.micro
        // line to search.
        if (installedFeature == null) {
            // keep searching for the installed SUM feature
            installedFeature = getInstalledFeature();
        }
        //default version when nothing is installed
        Version high = Version.parseVersion("8.2.1");

        // The default is replaced whenever either installed unit was found, so the search stays
        // within the installed release line.
        if (installedFeature != null) {
            high = installedFeature.getVersion();
        }

        IQueryResult<IInstallableUnit> result = null;
        IInstallableUnit fullInstall = null;
        // A requested build is used as both ends of the qualifier range, so only that exact build
        // matches.
        if (appContext.getBuild() != null) {
            //Query for the specified build first
            String build = appContext.getBuild();
            VersionRange range = getFullVersionRange(high, build, build);
            result = getSumPatchFromRepo(range);
            // If the requested build is absent, the newest patch of the same base version is
            // offered instead of nothing.
            if (result.isEmpty()) {
                //fall back to the latest one in the base version range
                range = getFullVersionRange(high);
                result = getSumPatchFromRepo(range);

            }

        } else {
            VersionRange range = getFullVersionRange(high);
            result = getSumPatchFromRepo(range);
        }

        // The latest-IU query leaves at most one unit per id, so the first element is the newest
        // patch in range.
        if (result.iterator().hasNext()) {
            fullInstall = result.iterator().next();
            appContext.setAvilableSelfPatchIU(fullInstall);
        }

        logger.debug("<-getAvilableSelfUpdatePatch");
        return fullInstall;
    }

    /**
     * Pipes three queries: patch units only, then the patch id within the range, then the latest
     * version per id, run against the source metadata repository.
     */
    private IQueryResult<IInstallableUnit> getSumPatchFromRepo(VersionRange range) {
        Collection<IQuery<IInstallableUnit>> queries = new ArrayList<IQuery<IInstallableUnit>>();
        queries.add(QueryUtil.createIUPatchQuery());

        queries.add(QueryUtil.createIUQuery(PATCH_UNIT_NAME, range));
        queries.add(QueryUtil.createLatestIUQuery());
        IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(queries);
        //version check
        IQueryResult<IInstallableUnit> result = srcMetaRepository.query(query,
                null);
        return result;

    }


    /**
     * Widens the qualifier to the full 0000-0000 to 9999-9999 span, so any build of the base
     * version matches.
     */
    private VersionRange getFullVersionRange(Version highVersion) {
        return getFullVersionRange(highVersion, "0000-0000", "9999-9999");

    }

    /**
     * Builds an inclusive range from the first three version segments plus the given qualifiers.
     * For example, 10.5.0.0042 with the default bounds gives [10.5.0.0000-0000,10.5.0.9999-9999].
     * A version string with fewer than three dot-separated segments makes str[2] throw
     * ArrayIndexOutOfBoundsException.
     */
    private VersionRange getFullVersionRange(Version highVersion, String startPatchNo, String endPatchNo) {
        // The regex escapes the dot, since split takes a pattern and an unescaped dot would match
        // every character.
        String str[] = highVersion.toString().split("\\.");
        String baseVersion = str[0] + "." + str[1] + "." + str[2];

        StringBuilder sbVer = new StringBuilder();
        sbVer.append('[').append(baseVersion).append('.').append(startPatchNo)
                .append(',').append(baseVersion).append('.').append(endPatchNo)
                .append(']');


        VersionRange range = new VersionRange(sbVer.toString());
        return range;


    }

    /**
     * Queries the "self" profile for the newest installed patch unit; selfProfile must be non-null
     * here.
     */
    private IInstallableUnit getInstalledSelfUpdatePatch() {
        logger.debug("->getInstalledSelfUpdatePatch ");

        IInstallableUnit fullInstall = null;
        //search for the latest installed SUM feature patch
        String idSearch = PATCH_UNIT_NAME;

        IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(
                QueryUtil.createIUQuery(idSearch),
                QueryUtil.createLatestIUQuery());

        // A hit also has side effects: it stores the unit in AppContext, sets the
        // SUM.Version.Installed system property and logs the profile's active bundles. These
        // repeat on every call.
        IQueryResult<IInstallableUnit> result = selfProfile.query(query, null);

        if (result.iterator().hasNext()) {
            fullInstall = result.iterator().next();
            appContext.setInstalledSelfPatchIU(fullInstall);
            //add logging for the version
            logger.info("Installed SUM feature patch version:" + fullInstall.getVersion());

            // Publishes the installed version as a JVM-wide system property for code outside this
            // class.
            System.setProperty("SUM.Version.Installed", fullInstall.getVersion().toString());
            CoreUtil.logProfileAndActiveBundles(selfProfile, logger, Activator.class);

        } else {
            logger.info("No patch installed");
        }
        logger.debug("<-getInstalledSelfUpdatePatch");
        return fullInstall;

    }

    /**
     * Same newest-unit query as getInstalledSelfUpdatePatch but for the base feature group, with
     * no side effects besides logging.
     */
    private IInstallableUnit getInstalledFeature() {
        logger.debug("->getInstalledFeature");

        //search for the latest installed SUM feature group
        String idSearch = "com.zallador.fixinstall.feature.feature.group";

        IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(
                QueryUtil.createIUQuery(idSearch),
                QueryUtil.createLatestIUQuery());

        IQueryResult<IInstallableUnit> result = selfProfile.query(query, null);
        IInstallableUnit installedFeature = null;
        if (result.iterator().hasNext()) {
            installedFeature = result.iterator().next();
            logger.info("Installed SUM feature version:" + installedFeature.getVersion());
        } else {
            logger.info("No feature installed");

        }
        logger.debug("<-getInstalledFeature");
        return installedFeature;
    }


    /**
     * Rewrites config.properties in the directory from Settings.getSUMBin() so that sumUpdate
     * holds the given version. A missing or unreadable file raises an IOException, which is only
     * logged; the file is not created.
     */
    public static void updateConfigProperties(String newVersion) {
        String sumFolderPath = Settings.getSUMBin();
        String configPropertiesPath = sumFolderPath + File.separator + "config.properties";
        logger.debug("Open SUM properties file for append: " + configPropertiesPath);
        try {
            try (FileInputStream in = new FileInputStream(configPropertiesPath)) {
                Properties props = new Properties();
                props.load(in);
                in.close();
                props.setProperty("sumUpdate", newVersion);
                // The output stream is opened only after loading has finished, so opening it for
                // writing does not truncate the file before it is read.
                FileOutputStream output = new FileOutputStream(configPropertiesPath);
                // Properties.store rewrites every key from the loaded set, so the original
                // comments and key order are not kept.
                props.store(output, null);
                output.close();
                logger.debug("Set property: sumUpdate =" + newVersion);
            }
        } catch (IOException e) {
            logger.error("Failed to store SUM Update version in config.properties..." + e);
        }
    }

    /**
     * Plans and performs the self-profile change. Failures come back as an ERROR IStatus, not as
     * exceptions. A plan whose status is not OK is returned before the engine runs.
     */
    @Override
    public IStatus updateSelfProfile(IProgressMonitor monitor) {
        IStatus iStatus = null;
        try {
            logger.debug("->updateSelfProfile");
            logger.console("Updating ZallaDor Update Manager");

            IProfileChangeRequest changeRequest = planner
                    .createChangeRequest(selfProfile);

            //Set changerequest - add root
            IInstallableUnit installedPatch = null;
            IInstallableUnit availablePatch = null;
            // The installed patch is read before the available one, since the available search
            // takes its base version from it.
            installedPatch = getInstalledSelfUpdatePatch();
            availablePatch = getAvilableSelfUpdatePatch();
            // The new patch becomes a root and any installed patch is removed, so the profile
            // keeps only one patch version.
            changeRequest.add(availablePatch);
            if (installedPatch != null) {
                changeRequest.remove(installedPatch);
            }

            monitor.subTask("Gettting plan for self update");

            plan = planner
                    .getProvisioningPlan(changeRequest, context, monitor);

            if (plan != null && !plan.getStatus().isOK()) {
                logger.err(getClass(), plan.getStatus());
                return plan.getStatus();
            }
            // default phase set

            final IPhaseSet fset = PhaseSetFactory.createDefaultPhaseSet();

            // inspectPlan runs after the plan status check and before the admin-rights and sudo
            // values below are set.
            inspectPlan();

            // On Windows the units needing admin rights are added to those AppContext already
            // holds; elsewhere only the sudo-page flag is set.
            if (appContext.isWindows()) {
                Collection<IInstallableUnit> mypackages = appContext
                        .getIUsWithAdminRights();
                mypackages.addAll(getIUsRequiringAdminRights());

                appContext.setIUsWithAdminRights(mypackages);
            } else {
                appContext.setSudoPageRequired(isSudoPageRequired());
            }
            logger.info("Updating self profile");

            monitor.subTask("Passing the plan to engine for update");
            // The status from engine.perform is what the method returns on success, after being
            // dumped to the log.
            iStatus = engine.perform(plan, fset, monitor);

            // Clearing the plan after use lets a later call build a fresh one.
            plan = null;

            logger.info("Updating self profile status is:");
            dumpIStatus(iStatus);

            //record provisioning stats
            if (appContext.getProvisionStats() == null) {
                // ProvisionStats is created on first use so that the fix can be added to it below.
                logger.info("initializing provisioning stats");
                appContext.setProvisionStats(new ProvisionStats());
            }
            // The stats record the new patch as an install that passed, marked with the INSTALL
            // provision type.
            if (availablePatch != null) {
                logger.info("Available patch id: " + availablePatch.getId() + "; version: " + availablePatch.getVersion());
                appContext.getProvisionStats().addFix(availablePatch.getId(), availablePatch.getVersion().toString(), false);
                appContext.getProvisionStats().passProvision(availablePatch.getId(), availablePatch.getVersion().toString());
                appContext.getProvisionStats().setProvisionType("INSTALL");

            }

            return iStatus;

        } catch (IllegalStateException illExc) {
            String strMess = illExc.getMessage();
            // An IllegalStateException whose message CoreUtil identifies as concurrent instances
            // gets a dedicated user-facing error; any other falls through to processExc.
            if (CoreUtil.isConcurentSUMInstrancesDetected(strMess)) {
                iStatus = new Status(IStatus.ERROR,
                        "com.zallador.fixinstall.core", 0, "Multiple instances of Update Manager detected. Please close all instances of Update Manager and then start the Update Manager again.", illExc);
                return iStatus;
            } else {
                return processExc(illExc);
            }
        } catch (Exception exc) {
            iStatus = processExc(exc);
            return iStatus;
        } finally {
            logger.debug("<-updateSelfProfile");
        }

    }

    /**
     * Turns any exception into an ERROR status, using the exception message if there is one. It
     * also clears the plan so the next attempt starts from scratch.
     */
    public IStatus processExc(Exception exc) {
        String erMess = "Error occurred in updateSelfProfile";
        if (exc.getMessage() != null) {
            erMess = exc.getMessage();
        }
        IStatus iStatus = new Status(IStatus.ERROR,
                "com.zallador.fixinstall.core", erMess, exc);
        plan = null;
        //set plan to null to allow reset
        logger.err(getClass(), "Error occurred in updateSelfProfile", exc);
        return iStatus;
    }

    /**
     * Returns the class-file major version of the command-line installer's Application class,
     * taken from the first matching artifact in the range. It returns -1 when the temp file cannot
     * be created, the unit or artifact is missing, or the jar cannot be read.
     */
    private int getSumUpdateJavaVer(VersionRange range) {

        File fileTemp = null;
        try {
            fileTemp = File.createTempFile("sumSelfUpdJavaCheck", "Jar");
        } catch (IOException ioe) {
            logger.error("Cannot create temp file to check java version of Update Manager");
            return -1;
        }
        // The downloaded jar is temporary; it is removed when the JVM exits.
        fileTemp.deleteOnExit();

        String strIuId = CMDLINEINSTALLER_UNIT_NAME;
        boolean bIuFound = downArtifactOfUnit(fileTemp, strIuId, range);
        if (bIuFound) {
            // Package dots become slashes and .class is appended, giving the entry path of that
            // class inside the jar.
            String strCmdAppClass = CMD_APP_CLASS_NAME.replace('.', '/') + ".class";
            int iJavVer = getJarClassVersion(fileTemp, strCmdAppClass);
            return iJavVer;
        } else {
            //conserative approach
            return -1;
        }

    }

    /*
     Download the IUs artifact to the temp file specified
     <return true if download successful, otherwise false>
     */
    private boolean downArtifactOfUnit(File fileTemp, String strIuId, VersionRange range) {
        //Find the installable unit
        NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
        // Only the first matching unit, its first artifact key and that key's first descriptor are
        // used. Returns false on any missing piece or on a non-OK download status.
        IQueryResult<IInstallableUnit> qres = srcMetaRepository.query(QueryUtil.createIUQuery(strIuId, range), nullProgressMonitor);
        if (qres.isEmpty()) {
            return false;
        }
        IInstallableUnit iuCmdLineUnit = qres.iterator().next();
        Collection<IArtifactKey> lstArtifacts = iuCmdLineUnit.getArtifacts();
        //only the first artifact key of the unit is used
        IArtifactKey artKey = lstArtifacts.iterator().next();

        /**
         * Get all descriptors of the artifact
         */
        IArtifactDescriptor[] arrDesc = artifactRepo.getArtifactDescriptors(artKey);

        // A null, empty or null-first descriptor array means there is nothing to download.
        if (arrDesc == null || arrDesc.length <= 0 || arrDesc[0] == null) {
            return false;
        }
        //just one for now


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileTemp);
            // Raw artifact bytes are written unchanged into the temp file, which
            // getJarClassVersion then opens as a jar.
            IStatus stat = artifactRepo.getRawArtifact(arrDesc[0], fos, nullProgressMonitor);
            if (!stat.isOK()) {
                return false;
            }
            try {
                // Closing before returning true flushes the file for the JarFile read; the second
                // close in finally then has no further effect.
                fos.close();
            } catch (IOException e) {
                logger.error("Cannot close outut stream of temp file during checking Update Managers java version. Exception: " + e.getMessage(), e);
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error("Cannot close file stream in temp", e);
                }
            }
        }
    }

    /**
     * Reads the major version of one class entry in the jar. An absent entry makes getEntry return
     * null, and getInputStream(null) then throws NullPointerException. That exception and any
     * other error are caught, logged and answered with -1.
     */
    private int getJarClassVersion(File theFile, String strEntryName) {
        JarFile jarFile = null;
        DataInputStream dis = null;
        try {
            jarFile = new JarFile(theFile);
            ZipEntry jE = jarFile.getEntry(strEntryName);
            int iClassFileMajorVersion = -1;
            try {
                // getMajorVersion closes this stream itself after a successful read.
                dis = new DataInputStream(jarFile.getInputStream(jE));
                iClassFileMajorVersion = getMajorVersion(dis);
                logger.debug("SUM: Class: " + strEntryName + " has class version: " + iClassFileMajorVersion + " which is java version 1." + (iClassFileMajorVersion - 44) + " of jar file: " + theFile.getAbsolutePath());
                // Nulled because getMajorVersion has already closed it, so the finally block does
                // not close it again.
                dis = null;
                return iClassFileMajorVersion;
            } catch (EOFException eofe) {
                logger.error("SUM EOFException checking file " + theFile.getAbsolutePath() + " : " + eofe.getMessage(), eofe);
                return -1;
            }


        } catch (Exception ioe) {
            logger.error("SUM IOException checking file " + theFile.getAbsolutePath() + " : " + ioe.getMessage(), ioe);
            return -1;
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException ioe2) {
                    logger.error("Exception in closing the JarFile : ", ioe2);
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe2) {
                    logger.error("Exception in closing the Stream : ", ioe2);
                }
            }

        }
    }

    /**
     * Follows the class-file layout: a four-byte magic number, then the two-byte minor and major
     * versions. Returns -1 if the magic does not match.
     */
    private static int getMajorVersion(DataInputStream dis) throws IOException {
        final int JAVA_MAGIC = 0xCAFEBABE;
        int magicNumber = dis.readInt();
        int major;
        if (magicNumber != JAVA_MAGIC) {
            return -1;
        }
        // skip the minor version
        dis.readUnsignedShort();

        major = dis.readUnsignedShort();
        // Closes the caller's stream after a successful read.
        dis.close();
        return major;
    }

    /**
     * Reads the standard java.class.version property and truncates it, so "52.0" becomes 52.
     * Returns -1 if the value cannot be parsed.
     */
    private static int getJavaRuntimeClassVersion() {
        int iJavaRuntimeClassVersion = -1;
        String strJavaClassVersion = System.getProperty("java.class.version");
        try {
            double d = Double.parseDouble(strJavaClassVersion);
            // The cast drops the fractional minor part of the property value.
            iJavaRuntimeClassVersion = (int) d;
        } catch (NumberFormatException nfe) {
            logger.error("Exception in getJavaRuntimeClassVersion - " + nfe.getMessage());
        }
        return iJavaRuntimeClassVersion;
    }


    /**
     * Answers in stages. With no "self" profile, or an offline action other than INSTALL_IMAGE,
     * the answer is ignore. With no installed unit, no available patch, or an installed version at
     * or above the available one and no build requested, the answer is not available. Otherwise an
     * update is available, and the jar's class version is compared with the runtime's. An
     * exception becomes an ERROR status on the response.
     */
    @Override
    public ProvResponse.SelfUpdate isSelfUpdateAvailable() {
        logger.debug("->isSelfUpdateAvailable");
        ProvResponse.SelfUpdate selfUpdateResp = null;
        try {
            selfUpdateResp = new ProvResponse.SelfUpdate();
            // Without the "self" profile there is nothing to update, so the caller is told to
            // ignore the check.
            if (selfProfile == null) {
                selfUpdateResp.setStatus(Status.OK_STATUS);
                selfUpdateResp.setIgnore(true);
                return selfUpdateResp;
            }
            AppAction appAction = appContext.getAction();
            // INSTALL_IMAGE is let through even though it is not an online action.
            if (!AppAction.isOnlineAction(appAction) && appAction != AppAction.INSTALL_IMAGE) {
                selfUpdateResp.setStatus(Status.OK_STATUS);
                selfUpdateResp.setIgnore(true);
                return selfUpdateResp;
            }
            IInstallableUnit installedUnit = getInstalledSelfUpdatePatch();
            if (installedUnit == null) {
                //could be SUM feature installed though
                installedUnit = getInstalledFeature();

            }
            if (installedUnit == null) {
                selfUpdateResp.setStatus(Status.OK_STATUS);
                selfUpdateResp.setSelfUpdateAvailable(false);
                return selfUpdateResp;

            }

            selfUpdateResp.setInstalledVersion(installedUnit.getVersion().toString());
            logger.info("Installed feature/patch version:" + installedUnit.getVersion());

            String strSumHomeDir = System.getProperty("SUM.HOME");
            logger.info("SUM home dir: " + strSumHomeDir);

            IInstallableUnit availUnit = getAvilableSelfUpdatePatch();

            if (availUnit == null) {
                selfUpdateResp.setStatus(Status.OK_STATUS);
                selfUpdateResp.setSelfUpdateAvailable(false);
                return selfUpdateResp;
            }

            logger.info("Available patch version:" + availUnit.getVersion());
            selfUpdateResp.setAvailableVersion(availUnit.getVersion().toString());

            // A requested build skips the up-to-date test, so the same or an older build can still
            // be offered.
            if ((installedUnit.getVersion().compareTo(availUnit.getVersion()) >= 0) && appContext.getBuild() == null) {
                //already up to date
                selfUpdateResp.setStatus(Status.OK_STATUS);
                selfUpdateResp.setSelfUpdateAvailable(false);
                return selfUpdateResp;
            }

            //check the Java class version required by the update
            selfUpdateResp.setStatus(Status.OK_STATUS);

            // The method is static; the call through this still works.
            int iJavaVerRuntime = this.getJavaRuntimeClassVersion();
            VersionRange range = getFullVersionRange(availUnit.getVersion());
            int iSumUpdateJavaVer = getSumUpdateJavaVer(range);

            // For example, runtime 52 and a jar at 55 give available-but-incompatible with 55
            // required. If the jar version is -1, it never exceeds the runtime, so the update
            // counts as compatible. If the runtime value is -1, any readable jar counts as
            // incompatible.
            if (iSumUpdateJavaVer > iJavaVerRuntime) {
                selfUpdateResp.setClassVersionRequired(iSumUpdateJavaVer);
                selfUpdateResp.setSelfUpdateAvailable(true);
                selfUpdateResp.setSumUpdateCompatibleWithJavaVer(false);
                return selfUpdateResp;
            } else {
                selfUpdateResp.setSumUpdateCompatibleWithJavaVer(true);
                selfUpdateResp.setSelfUpdateAvailable(true);
                return selfUpdateResp;
            }


        } catch (Exception e) {
            String erMess = "Error occurred in isSelfUpdateAvailable";
            if (e.getMessage() != null) {
                erMess = e.getMessage();
            }
            IStatus iStatus = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", erMess, e);
            // selfUpdateResp is created first inside the try, so this null check covers only a
            // failure in that constructor.
            if (selfUpdateResp != null) {
                selfUpdateResp.setStatus(iStatus);
            }
            return selfUpdateResp;
        } finally {
            logger.debug("<-isSelfUpdateAvailable");
        }
    }
}
