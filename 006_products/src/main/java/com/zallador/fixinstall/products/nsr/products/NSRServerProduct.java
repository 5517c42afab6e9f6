/*
 * Declares the NSR_Server product and passes its start and stop action titles, together with a
 * Unix and a Windows bin folder, to NATProduct's descriptor builders.
 */
package com.zallador.fixinstall.products.nsr.products;

public class NSRServerProduct extends NATProduct {

	private static final String ACTION_START = "startupNSRServer";
	private static final String ACTION_STOP = "shutdownNSRServer";
    /**
     * Both folders end with a separator because NATProduct appends the script name directly after
     * them.
     */
    private static final String UNIX_BIN_PATH = "Natural Screen Tester/bin/";
    private static final String WINDOWS_BIN_PATH = "Natural Screen Tester\\bin\\";

	@Override
	public String getId() {
		return "NSR_Server";
	}

	@Override
	public String getRuntimeServerName() {
		return "Natural Screen Tester Server";
	}

	@Override
	public String getShutdownAction() {
		return super.getShutdownAction(ACTION_STOP, UNIX_BIN_PATH, WINDOWS_BIN_PATH);
	}

	@Override
	public String getStartupAction() {
		return super.getStartupAction(ACTION_START, UNIX_BIN_PATH, WINDOWS_BIN_PATH);	
	}
}
