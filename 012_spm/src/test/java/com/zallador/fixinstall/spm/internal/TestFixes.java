package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Fixes made for the tests: p2 units carrying the fix properties the library reads.
 */
public final class TestFixes {

	/** property prefix of fix metadata */
	public static final String FIX = "com.zallador.wm.fix.";

	private TestFixes() {
	}

	/**
	 * @param properties pairs of property name and value
	 */
	public static FixUnit fix(String id, String version, String... properties) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		description.setProperty("com.zallador.wm.type.fix", "true");
		// Properties come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when the last name has no value.
		for (int i = 0; i < properties.length; i += 2) {
			description.setProperty(properties[i], properties[i + 1]);
		}
		return new FixUnit(MetadataFactory.createInstallableUnit(description), FixUnitState.AVAILABLE);
	}

	/**
	 * A fix of one target product, e.g. productFix("wMFix.IS", "10.5.0.1", "wMProduct.IS", "10.5.0").
	 */
	public static FixUnit productFix(String id, String version, String product, String productVersion,
			String... properties) {
		// The caller's pairs come first and the three target product pairs follow, so two given
		// pairs give 4 + 6 = 10 entries. Since fix sets them in order, the target product values
		// replace any same-named ones the caller passes.
		String[] all = Arrays.copyOf(properties, properties.length + 6);
		System.arraycopy(new String[] { FIX + "targetProduct", "true", FIX + "targetProductName", product,
				FIX + "targetProductVersion", productVersion }, 0, all, properties.length, 6);
		return fix(id, version, all);
	}

	@SafeVarargs
	public static <T> Set<T> set(T... values) {
		// A HashSet drops duplicates and order, so the tests compare contents only.
		return new HashSet<>(Arrays.asList(values));
	}

	public static Set<IFixUnit> fixes(IFixUnit... values) {
		return set(values);
	}
}
