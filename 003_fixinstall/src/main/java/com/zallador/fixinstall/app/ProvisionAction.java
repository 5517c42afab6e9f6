package com.zallador.fixinstall.app;

/**
 * The provisioning operation behind an application action (see AppAction).
 */
public enum ProvisionAction {
	INSTALL, UNINSTALL, IMAGE, REVERT, VIEW, CREATE_SCRIPT, INVALID
}
