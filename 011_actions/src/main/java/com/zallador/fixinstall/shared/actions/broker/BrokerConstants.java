/*
 * Holds the path fragment, program names, command words and separators that the restart and
 * shutdown actions join into broker command lines.
 */
package com.zallador.fixinstall.shared.actions.broker;

import java.io.File;

/**
 * 
 * File contains the constants for Broker related operations.
 * 
 */

public final class BrokerConstants 
{
	/**
	 * Wrapped in separators on both sides, so appending it to a base path gives base/Broker/,
	 * ready for a further name.
	 */
	public static final String BROKER_PATH = File.separator + "Broker"
			+ File.separator;

	public static final String BROKERMON_WIN = "awbrokermon.exe";
	public static final String BROKERMON_UNIX = "aw_broker";

	public static final String BROKERSTARTCMD = "start";
	public static final String BROKERSTOPCMD = "stop";

	public static final String BIN = "bin";

	public static final String SPACE = " ";
	public static final String DASH = "-";

}
