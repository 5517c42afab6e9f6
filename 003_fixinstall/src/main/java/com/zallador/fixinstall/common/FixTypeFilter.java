package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Filter able to support search is using the fix type.
 * The fix type is identified by the "wMFixType" prefix followed by a dot
 * and the name of the fix type. 
 */
public class FixTypeFilter implements TreeFilter {

	/**
	 * Prefix used by the fix type
	 */
	public static final String FIX_TYPE_RPEFIX = "wMFixType.";
	
	/**
	 * Constant value for fix type Custom diagnoser.
	 */
	public static final String FIX_TYPE_CD = "wMFixType.CD";
	
	/**
	 * Constant value for fix type fix.
	 */
	public static final String FIX_TYPE_FIX = "wMFixType.FIX";
	
	/**
	 * Constant value for fix type emfix.
	 */
	public static final String FIX_TYPE_EMFIX = "wMFixType.EMFIX";
	
	/**
	 * Constant value for fix type em.
	 */
	public static final String FIX_TYPE_EM = "wMFixType.EM";
	
	/**
	 * Map matching search key and the IU key.
	 */
	private Map<String, String> fixTypeMap = new HashMap<>();
	
	/**
	 * Constructor of the class. 
	 * 
	 * Mapping with existing IU properties used by fix type:
	 *	wMFixType.CD: "com.zallador.wm.type.customdiagnoser"
	 *	wMFixType.EM: "com.zallador.wm.type.emfix"
	 *	wMFixType.EMFIX: "com.zallador.wm.type.emfix"
	 *	wMFixType.FIX: "com.zallador.wm.type.fix"
	 *	
	 */
	public FixTypeFilter() {
		fixTypeMap.put(FIX_TYPE_CD, "com.zallador.wm.type.customdiagnoser");
		fixTypeMap.put(FIX_TYPE_FIX, "com.zallador.wm.type.fix");
		fixTypeMap.put(FIX_TYPE_EMFIX, "com.zallador.wm.type.emfix");
		fixTypeMap.put(FIX_TYPE_EM, "com.zallador.wm.type.emfix");
	}

	/**
	 * Checks if filter can be used to search for given criteria
	 * 
	 * @param keyword search criterion
	 */
	@Override
	public boolean isSelected(String keyword) {
		// Matches the prefix anywhere in the keyword, ignoring case.
		return CoreUtil.containsIgnoreCase(keyword, FIX_TYPE_RPEFIX);
	}

	/**
	 * Filter in which is checked if the fix type matches given criteria
	 * 
	 * @param keyword search criterion
	 */
	@Override
	public Predicate<IFixEntryNode> search(String keyword) {
		return entry -> {
			IInstallableUnit iu = entry.getIU();
			// The lookup is exact and case sensitive, so a keyword selected in a different case or
			// with extra text finds no key; "NONE" is then read, which presumably no IU has, so
			// nothing matches.
			String key = fixTypeMap.getOrDefault(keyword, "NONE");
			String type = iu.getProperty(key);
			// Entries match only when the property text is "true", ignoring case; a missing
			// property gives null, which counts as false.
			return Boolean.parseBoolean(type);
		};
	}
}
