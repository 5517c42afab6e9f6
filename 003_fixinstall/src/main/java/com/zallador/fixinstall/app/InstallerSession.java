package com.zallador.fixinstall.app;

import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;

/**
 * The installer's view of one install directory: its access object and the registry of the
 * products installed there.
 */
public class InstallerSession {

	private final InstallerAccess installerAccess;
	private final InstallerProductProps ipp;

	public InstallerSession(File installDir) {
		installerAccess = new InstallerAccess();
		// The access object must know the install dir before the props are made from it.
		installerAccess.setInstallDir(installDir.getAbsolutePath());
		ipp = new InstallerProductProps();
		// The props are attached to the access object before they are initialised from it.
		installerAccess.setInstallerProductProps(ipp);
		ipp.initInstallerProductProps(installerAccess);
	}

	public InstallerAccess getInstallerAccess() {
		return installerAccess;
	}

	public InstallerProductProps getIpp() {
		return ipp;
	}
}
