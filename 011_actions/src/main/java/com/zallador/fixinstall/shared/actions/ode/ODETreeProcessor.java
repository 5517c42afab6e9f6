package com.zallador.fixinstall.shared.actions.ode;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.framework.IFixTreeProcessor;
import com.zallador.fixinstall.framework.ISharedContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ODE Tree Processor
 * 
 * Remove all the ODE fixes that do not refer to the installed server
 * 
 */
public class ODETreeProcessor implements IFixTreeProcessor {

	/**
	 * A fix unit carrying this property applies only to the server ID it names; units without it
	 * are never excluded.
	 */
	public static final String REQUIRE_SERVER_PROP = "com.zallador.wm.fix.NS-ODE-Require-Server";

	/** processor id */
	public static final String PROCESSOR_ID = "odeTreeProcessor";

	/**
	 * Retrieve the action name
	 * 
	 * @return PROCESSOR_ID
	 */
	public String getId() {

		return PROCESSOR_ID;
	}

	/**
	 * Remove all the ODE fix units that do not refer to the installed server
	 * 
	 * @param fixUnits
	 *            contains all the fix units from the tree
	 * @param context
	 *            that is one common context for tree processors
	 * @return Collection<IFixUnit> the fix units to be removed
	 */
	public Collection<IFixUnit> process(Collection<IFixUnit> fixUnits, ISharedContext context) {

		// extracting the list of fix unit that have to be removed
		Collection<IFixUnit> toExclude = new ArrayList<IFixUnit>();

		// Check whether ODE is installed or not on this install, if not,
		// simply return
		if (context.getTargetInstallation().getInstalledProduct("ode") == null) {
			// With no "ode" product installed, nothing is excluded, even fixes that name a server.
			return toExclude;
		}

		// The server ID is computed once, before the loop, and compared to every fix unit.
		String installedServer = getInstalledServer(context);

		for (IFixUnit fixUnit : fixUnits) {
			String targetServer = fixUnit.getProperty(REQUIRE_SERVER_PROP);
			// If no server is enabled, installedServer is "NONE", so every unit that names a
			// server is excluded.
			if (targetServer != null && !targetServer.equals(installedServer)) {
				toExclude.add(fixUnit);
			}
		}
		return toExclude;
	}

	/**
	 * Determines the application server ODE runs on from the "enabled"
	 * product properties; "NONE" if none is enabled.
	 */
	private String getInstalledServer(ISharedContext context) {
		String serverId;
		Properties props = context.getTargetInstallation().getProductProps("ode");
		// Every server starts as enabled; only an explicit "false" property turns one off.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		map.put("BM_ODE-JBoss4-ALL-Any/props/enabled", true);
		map.put("BM_ODE-JBoss5-ALL-Any/props/enabled", true);
		map.put("BM_ODE-Tomcat60-ALL-Any/props/enabled", true);
		map.put("BM_ODE-WAS61-7-ALL-Any/props/enabled", true);
		map.put("BM_ODE-WLS11-ALL-Any/props/enabled", true);
		// iterate over the props
		for (String appServerKey : map.keySet()) {
			for (Object key : props.keySet()) {
				String propName = (String) key;
				// Suffix match, so a property name with any prefix before the key still counts.
				if (propName.endsWith(appServerKey)) {
					// Assumes each matching property has a value; a null value would throw. Only
					// the exact string "false" disables, so "FALSE" leaves the server enabled.
					if (props.get(propName).equals("false")) {
						map.put(appServerKey, false);
					}
				}
			}
		}
		String enabledKey = null;
		int enabledCnt = 0;
		// When more than one server stays enabled, the last one seen wins, and HashMap iteration
		// order is unspecified. For example, with no props at all, all five remain enabled and the
		// result depends on hash order.
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			if (entry.getValue()) {
				enabledCnt++;
				enabledKey = entry.getKey();
			}
		}
		// enabledCnt < 1 implies enabledKey == null here, so both conditions describe the same
		// case.
		if (enabledKey == null || enabledCnt < 1) {
			return "NONE";
		} else {
			if (enabledKey.equals("BM_ODE-JBoss4-ALL-Any/props/enabled")) {
				serverId = "JBoss4";
			} else if (enabledKey.equals("BM_ODE-JBoss5-ALL-Any/props/enabled")) {
				serverId = "JBoss5";
			} else if (enabledKey.equals("BM_ODE-Tomcat60-ALL-Any/props/enabled")) {
				serverId = "Tomcat60";
			} else if (enabledKey.equals("BM_ODE-WAS61-7-ALL-Any/props/enabled")) {
				serverId = "WAS61-7";
			} else if (enabledKey.equals("BM_ODE-WLS11-ALL-Any/props/enabled")) {
				serverId = "WLS11";
			} else {
				// Unreachable while the map holds only the five keys above; new keys need a branch
				// here too.
				serverId = "UNKNOWN";
			}
		}
		return serverId;
	}

	public boolean isReInstallable(IFixUnit iu, ISharedContext context) {
		return false;
	}
}
