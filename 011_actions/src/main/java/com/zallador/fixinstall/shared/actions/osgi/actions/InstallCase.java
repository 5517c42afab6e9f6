package com.zallador.fixinstall.shared.actions.osgi.actions;

//Enumeration used to record which install use case is being handled.

public enum InstallCase {
	/**
	 * PATCH_ALL covers every bundle and PATCH_LIST a named list, each split into a first install
	 * and a reinstall.
	 */
	PATCH_ALL_FIRST_INSTALL,
	PATCH_ALL_REINSTALL,
	PATCH_LIST_FIRST_INSTALL,
	PATCH_LIST_REINSTALL,
	UNDEFINED
}
