/*
 * Applies MWS patch installable units to the OSGi profile of each MWS instance and records on the
 * response which units patch which profiles. execute must call
 * addOSGiMatchExpressionsAndTargetedProfile first, because it fills the patchIUs field that
 * updateInstancesOsgiProfile reads later. Each instance's profile is then recreated or updated,
 * and each instance's OSGi cache folder is deleted last. Around the updates, the files in
 * MWS/features/uninstall are copied to the temp store, copied back before every profile update,
 * and the temp copies are removed afterwards. On install, an uninstall instruction named after
 * this action is recorded.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.FrameworkUtil;

public class MWSUpdateOsgiProfile implements IFixAction {

	private IFixActionResponse response;
	/**
	 * Holds the patch units found in the mws-patch repository. It is reset on each execute and
	 * stays empty when that repository folder does not exist, in which case no patched-with
	 * entries are added.
	 */
	private Set<IInstallableUnit> patchIUs;

	@Override
	public String getName() {
		return "mwsUpdateOsgiProfile";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {

		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		final IFixLogger logger = context.getLogger();

		response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);

		context.getFixId();

		addOSGiMatchExpressionsAndTargetedProfile(installDir, logger);

		updateInstancesOsgiProfile(installDir, context.getTempStore(), logger);

		deleteOSGiCache(installDir, logger);

		if (context.isInstall()) {
			response.addUnInstallInstruction(FixFrameworkUtil.createInstruction(getName()));
		}

		return response;
	}

	private void updateInstancesOsgiProfile(String installDir, File tempStore, IFixLogger logger) {
		List<String> mwsInstances = MWSUtil.findInstances(installDir, logger);

		if (mwsInstances.size() > 0) {
			List<File> presentUninstallFiles = collectUninstallPropFiles(installDir, tempStore, logger);
			// Decided once for all instances: either every instance's profile is recreated or
			// every one is updated.
			boolean needRecreate = MWSUtil.requiresProfileRecreate(installDir, logger);
			for (String instance : mwsInstances) {
				try {
					final String updateResult;
					if (needRecreate) {
						updateResult = MWSUtil.createOsgiProfile(logger, installDir, instance);
					} else {
						// The files are restored before each update rather than once, so every
						// instance's update starts from the copies taken before the loop. The
						// recreate branch does not restore them.
						renewUninstallPropFiles(installDir, presentUninstallFiles);
						updateResult = MWSUtil.updateOsgiProfile(logger, installDir, instance);
					}

					logger.info(updateResult);

					// Patch units are recorded against the profile name MWS_<instance>, for
					// example MWS_default, only when that instance's update did not throw.
					Collection<String> iusWithIdAndVersion = MWSUtil.collect(patchIUs, MWSUtil.IU_ID_VERSION_COLLECTOR);
					for (String iuWithIdAndVersion : iusWithIdAndVersion) {
						response.addOSGIProfilePatchedWithIUs(String.format("MWS_%s", instance), iuWithIdAndVersion);
					}

				} catch (Exception e) {
					logger.error(Messages.MWS_UPDATE_PROFILE_ERROR, e);
					response.setFatalError(true);
					response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
							Messages.MWS_UPDATE_PROFILE_ERROR, e));
				}
			}
			// Deletes only the temp-store copies; the files restored into the uninstall folder
			// stay.
			cleanupBackupPropFiles(presentUninstallFiles);
		} else {
			response.setStatus(Status.OK_STATUS);
		}
	}

	private void addOSGiMatchExpressionsAndTargetedProfile(String installDir, IFixLogger logger) throws Exception {
		patchIUs = new HashSet<IInstallableUnit>();
		File repository = new File(MWSUtil.createPath(installDir, "common", "runtime", "bundles", "mws-patch", "eclipse"));

		if (repository.exists()) {
			IQueryResult<IInstallableUnit> allIUs = MWSUtil.queryRepository(FrameworkUtil.getBundle(Activator.class)
					.getBundleContext(), repository, null);
			Iterator<IInstallableUnit> iuIterator = allIUs.iterator();

			while (iuIterator.hasNext()) {
				IInstallableUnit iUnit = iuIterator.next();
				// Units that are not patches are ignored. For a patch, the lifecycle match
				// parameters feed the exists expression: parameter 0 alone when there are fewer
				// than three, otherwise parameters 0 and 2.
				if (QueryUtil.isPatch(iUnit)) {
					patchIUs.add(iUnit);
					Object[] patchLifecycleMatchParams = ((IInstallableUnitPatch) iUnit).getLifeCycle().getMatches()
							.getParameters();

					String iuMatchExpression = null;
					if (patchLifecycleMatchParams.length < 3) {
						iuMatchExpression = CoreUtil.createExistsExpression(patchLifecycleMatchParams[0].toString(), null);
					} else {
						iuMatchExpression = CoreUtil.createExistsExpression(patchLifecycleMatchParams[0].toString(),
								patchLifecycleMatchParams[2].toString());
					}
					response.addOSGIIUsMatchExpression(MWSUtil.getIUIdVersionString(iUnit), iuMatchExpression);
				}
			}

			String profilesCSV = MWSUtil.join(MWSUtil.findProfiles(installDir, logger), ",");
			// When no profiles are found the joined string is empty, and the wildcard pattern
			// MWS.* is targeted instead; two profiles a and b give "a,b".
			profilesCSV = !profilesCSV.isEmpty() ? profilesCSV : "MWS.*";

			Collection<String> iusWithIdAndVersion = MWSUtil.collect(patchIUs, MWSUtil.IU_ID_VERSION_COLLECTOR);
			for (String iuWithIdAndVersion : iusWithIdAndVersion) {
				response.addOSGIProfilesTargetedWithIUs(iuWithIdAndVersion, profilesCSV);
			}
		}
	}

	private void deleteOSGiCache(String installDir, IFixLogger logger) throws Exception {
		List<String> mwsInstances = MWSUtil.findInstances(installDir, logger);

		if (mwsInstances.size() > 0) {
			for (String instance : mwsInstances) {
				// For instance default, the folder removed is
				// profiles/MWS_default/configuration/org.eclipse.osgi under the install directory.
				String osgiCachePath = MWSUtil.createPath(installDir, "profiles", "MWS_" + instance, "configuration",
						"org.eclipse.osgi");

				MWSUtil.delete(new File(osgiCachePath));
				logger.info(String.format("[osgi.clean] Performing OSGi clean operation by deleting profile folder %s",
						osgiCachePath));
			}

		} else {
			response.setStatus(Status.OK_STATUS);
		}
	}

	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		return "MWS Update Osgi Profile";
	}

	/**
	 * Copies are made only when the server bundle version is above 9.12.0.0000-0000. Any
	 * exception, including one from the version lookup, is logged and ends collection early,
	 * returning the files copied so far. A file that fails to copy only triggers a warning and is
	 * left out of the list, so it is never restored.
	 */
	private List<File> collectUninstallPropFiles(String installDir, File tempStore, IFixLogger logger) {
		List<File> result = new ArrayList<File>();
		try {
			String bundleVersion = MWSUtil.getServerBundleVersion(installDir);
			// Versions are compared part by part, numerically where both parts are numbers.
			if (compareVersions(bundleVersion, "9.12.0.0000-0000") > 0) {
				File uninstallDir = getFeatureUninstallDir(installDir);
				if (uninstallDir.exists() && uninstallDir.isDirectory()) {
					List<File> presentFiles = Arrays.asList(uninstallDir.listFiles());
					for (File each : presentFiles) {
						try {
							File targetFile = new File(MWSUtil.createPath(tempStore.getAbsolutePath(),
									each.getName()));
							CommonFileUtil.copyFile(each, targetFile);
							result.add(targetFile);
						} catch (IOException ioe) {
							logger.warn("Could not make temporary copy of " + each.getAbsolutePath());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to determine server bundle version: " + ex.toString());
		}
		return result;
	}

	private void renewUninstallPropFiles(String installDir, List<File> backupFiles) throws IOException {
		for (File sourceFile : backupFiles) {
			File targetFile = new File(MWSUtil.createPath(
					getFeatureUninstallDir(installDir).getAbsolutePath(), sourceFile.getName()));
			CommonFileUtil.copyFile(sourceFile, targetFile);
		}
	}

	private void cleanupBackupPropFiles(List<File> backupFiles) {
		for (File each : backupFiles) {
			CommonFileUtil.delete(each);
		}
	}

	/**
	 * Both strings are split on dots and hyphens. Parts of up to 18 digits on both sides compare
	 * as longs, which cannot overflow; any other parts compare as strings. For example,
	 * 10.1.0.0000-0000 against 9.12.0.0000-0000 is decided at the first part: 10 > 9 gives a
	 * positive result, whereas a string compare would put "10" before "9".
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("[.-]");
		String[] pb = b.split("[.-]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// A missing part counts as "0", so 9.12 and 9.12.0.0000-0000 compare equal.
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int cmp;
			if (sa.matches("\\d{1,18}") && sb.matches("\\d{1,18}")) {
				cmp = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			} else {
				cmp = sa.compareTo(sb);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private static File getFeatureUninstallDir(String installDir) {
		return new File(MWSUtil.createPath(installDir, "MWS", "features", "uninstall"));
	}
}
