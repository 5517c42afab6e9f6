/*
 * Base for fix provisioning sessions over a source repository. Construction runs in a fixed order:
 * the repository is set up, installed product versions are read and the reinstall helper is built
 * from them, and then the installed fixes are cached. filterInstallationSpecificFixes and
 * filterOutFixes use those versions and fixes to narrow a candidate list. getReadmes fetches
 * readmes into a cache under the workarea and removes that workarea afterwards.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.RepositoryUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixReinstallCapability;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractFixProvisionSession extends AbstractRepository implements IFixProvisionSession {

	// Derived fix list
	protected Collection<IFixUnit> derivedFixList;

	protected Set<String> installedProductVersions;
	protected String sumHome = System.getProperty(INSTALL_ROOT);
	protected String readmeCachePath = sumHome + File.separator + "workarea" + File.separator
			+ "readmeCache";
	
	protected boolean isDirty;
	protected boolean isInstallSession;
	
	protected static final String SKIP_DEPENDENCY_VALIDATION_ERRORS = "com.softwareg.plm.sum.cc.override.resolve.validation";
	protected Collection<IFixUnit> installedFixes;

	public AbstractFixProvisionSession(FixServiceFacade fixService, FixRepoDesc srcRepo, ProvisionOptions options) throws FixServiceException {
		super (fixService, srcRepo, options);
		initRepo();
		initialize();
		// Fetched after initialize and kept for the session; filterOutFixes and the reinstall
		// check both compare candidates against this list.
		installedFixes = fixService.getInstalledFixUnits();
	}
		
	/**
	 * A ToolException from the OSGi profiles factory is rethrown as FixServiceException, so the
	 * constructor fails instead of leaving fixReinstallCapability unset.
	 */
	private void initialize() throws FixServiceException {
		isDirty = false;
		installedProductVersions = InstallationUtil.getInstalledProductVersions(fixService.getInstallDir());

		IOSGiUtils osgiUtils;
		try {
			osgiUtils = fixService.getOSGiProfilesFactory().getOSGiUtils();
		} catch (ToolException e) {
			throw new FixServiceException(e.getMessage(), e);
		}
		//Initialize the Fix Reinstall Helper
		fixReinstallCapability = new FixReinstallCapability(fixService.getInstallDir(), installedProductVersions, osgiUtils);
	}

	protected void filterPlatformSpecificFixes(Collection<IFixUnit> fixList) {
		super.filterPlatformSpecificFixes(fixList, installedProductVersions);
	}
	
	protected Collection<IFixUnit> filterInstallationSpecificFixes(Collection<IFixUnit> fixList, Set<String> productIds) {
		// filter platform-specific
		filterPlatformSpecificFixes(fixList);
		
		//filter latest fixes only
		if(!options.isShowAll()) {
			fixList = filterLatestFixes(fixList);
		}
		
		// Fixes considered for reinstall should not be filtered out.
		if (!options.isOverInstall()) {
			Set<IFixUnit> fixesToReinstall = fixReinstallCapability.getReinstallableFixes(installedFixes, fixList,
					productIds);
			fixList = filterOutFixes(fixList);
			fixList.addAll(fixesToReinstall);
		}
		
		return fixList;
	}

	/**
	 * The mode sets how much an installed fix hides. In an install session, or when showAll is
	 * off, a candidate is dropped if any installed fix is greater than or equal to it; for
	 * example, with version 3 installed, a candidate at version 2 is dropped. Otherwise only
	 * candidates equal to an installed fix are dropped, so that version 2 stays. Both branches
	 * return a new Set.
	 */
	Collection<IFixUnit> filterOutFixes(Collection<IFixUnit> fixList) {
		//When performing releasePlan (select all) filter out all installed fixes but when someone wants to install (select best) filter out 
		//all fixes with lower or equals version.
		if(isInstallSession || !options.isShowAll()) {
			fixList = fixList.stream()
					.filter(fix -> !installedFixes.stream()
							.anyMatch( installedFix -> FixUnitUtil.isFixGreaterOrEqualsThan(installedFix, fix)))
					.collect(Collectors.toSet());
		} else {
			fixList = fixList.stream()
					.filter(fix -> !installedFixes.stream()
							.anyMatch(fix::equals))
					.collect(Collectors.toSet());
		}
		return fixList;
	}

	@Override
	public Map<String, String> getReadmes(Collection<IFixUnit> selectedFixes) throws FixServiceException {
		FixReadmeWorker readmeWorker = new FixReadmeWorker(fixService, srcRepo, selectedFixes, readmeCachePath);
		Map<String, String> readmes;
		try {
			// Readmes will be downloaded in a temp directory and read. 
			RepositoryUtil.trustAllHostsSSL(srcRepo.getId());
			readmeWorker.downloadReadme();
			readmes = readmeWorker.getReadmes();
		} catch (IOException e) {
			throw new FixServiceException("An error occured while loading readme files!", e);
		} finally {
			// Runs even when the download fails: the trust setting for this repository is
			// restored, and the whole workarea is deleted, which includes readmeCachePath.
			RepositoryUtil.restoreTrustAllHosts(srcRepo.getId());
			// removing the temp installer directory
			FileUtil.delete(new File(sumHome, "workarea"));
		}
		return readmes;
	}
}
