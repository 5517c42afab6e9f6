/*
 * Exercises each filter action on its own, using fixes built with TestFixes. Each action is given
 * the selected names or keys. Execute returns the fixes that remain, and getFailedFixes maps a
 * selected name to the reason it was dropped or blocked. Several cases show that a fix can be kept
 * and still be reported, and the Java filter is also checked through its result code.
 */
package com.zallador.fixinstall.spm.internal.filter;

import static com.zallador.fixinstall.spm.internal.TestFixes.FIX;
import static com.zallador.fixinstall.spm.internal.TestFixes.fix;
import static com.zallador.fixinstall.spm.internal.TestFixes.fixes;
import static com.zallador.fixinstall.spm.internal.TestFixes.productFix;
import static com.zallador.fixinstall.spm.internal.TestFixes.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.spm.api.ErrorCodes;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.internal.FixUnit;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The rules of the single filter actions, each on fixes made here.
 */
class FilterActionsTest {

	/**
	 * is1 and is2 are two versions of one fix id for the same product, which lets the latest
	 * filter prefer is2.
	 */
	private final FixUnit is1 = productFix("wMFix.IS", "10.5.0.1", "wMProduct.IS", "10.5.0");
	private final FixUnit is2 = productFix("wMFix.IS", "10.5.0.2", "wMProduct.IS", "10.5.0");
	private final FixUnit um = productFix("wMFix.UM", "10.5.0.1", "wMProduct.UM", "10.5.0");
	/**
	 * The diagnoser targets the same IS 10.5.0 product as is1 and is selected by its key, cd1,
	 * rather than by its id.
	 */
	private final FixUnit diagnoser = productFix("wMFix.CD", "10.5.0.1", "wMProduct.IS", "10.5.0",
			"com.zallador.wm.type.customdiagnoser", "true", "com.zallador.wm.customdiagnoser.key", "cd1");

	@Test
	void signaturesLatestAndDiagnosers() {
		// Fixes are matched by id or by diagnoser key, so um, which is not selected, is dropped,
		// and the unknown name is reported as not found.
		SignatureFilterAction signatures = new SignatureFilterAction(set("wMFix.IS", "cd1", "wMFix.Unknown"));
		assertEquals(fixes(is1, is2, diagnoser), signatures.execute(fixes(is1, is2, um, diagnoser)));
		assertEquals(set("wMFix.Unknown"), signatures.getFailedFixes().keySet());
		assertTrue(signatures.getFailedFixes().get("wMFix.Unknown").contains("not available in the repository"));

		// Selecting the older is1 by internal name gets it dropped and reported because is2 is
		// newer, while the unselected um is kept.
		LatestFilterAction latest = new LatestFilterAction(set(is1.getInternalName()), new ProvisionOptions());
		assertEquals(fixes(is2, um), latest.execute(fixes(is1, is2, um)));
		assertTrue(latest.getFailedFixes().containsKey(is1.getInternalName()));

		// With an empty selection the diagnoser is removed and the ordinary fixes remain.
		assertEquals(fixes(is1, um), new CustomerDiagnoserFilterAction(set()).execute(fixes(is1, um, diagnoser)));
	}

	@Test
	void installedAndSelectedProducts() {
		// The fixes target IS 10.5.0 while IS 10.7.0 is installed and UM is not installed at all,
		// so nothing remains; the reason for wMFix.IS names both product versions.
		InstalledProductsFilterAction installed = new InstalledProductsFilterAction(set("wMFix.IS"),
				set("wMProduct.IS_10.7.0"), Arrays.asList(is1, um));
		assertTrue(installed.execute(fixes(is1, um)).isEmpty());
		String reason = installed.getFailedFixes().get("wMFix.IS");
		assertTrue(reason.contains("Installed product is wMProduct.IS_10.7.0") && reason.contains("wMProduct.IS_10.5.0"),
				reason);

		// products joined with '&' must all be installed
		FixUnit both = fix("wMFix.Both", "1.0.0.1", FIX + "targetProduct", "true", FIX + "targetProductName",
				"wMProduct.IS_10.5.0&wMProduct.UM_10.5.0");
		// A fix whose target products are joined by '&' is dropped when only one of them is
		// installed, and kept once both are installed.
		assertTrue(new InstalledProductsFilterAction(set(), set("wMProduct.IS_10.5.0"), Arrays.asList(both))
				.execute(fixes(both)).isEmpty());
		assertEquals(fixes(both, is1), new InstalledProductsFilterAction(set(),
				set("wMProduct.IS_10.5.0", "wMProduct.UM_10.5.0"), Arrays.asList(both, is1)).execute(fixes(both, is1)));

		// Only fixes of the selected product that is also installed remain; selecting a product
		// that is not installed gives a failure naming it.
		assertEquals(fixes(is1), new ProductsFilterAction(set("wMProduct.IS"), set("wMProduct.IS_10.5.0"))
				.execute(fixes(is1, um)));
		ProductsFilterAction notInstalled = new ProductsFilterAction(set("wMProduct.UM"), set("wMProduct.IS_10.5.0"));
		notInstalled.execute(fixes(is1, um));
		assertTrue(notInstalled.getFailedFixes().values().iterator().next().contains("wMProduct.UM is not installed"));
	}

	@Test
	void platforms() {
		// A fix whose target platform list includes this platform's family is kept; one marked
		// NONE is dropped and reported.
		FixUnit anywhere = fix("wMFix.Any", "1.0.0.1", FIX + "targetPlatform", "WIN-ANY, UNX-ANY");
		FixUnit nowhere = fix("wMFix.None", "1.0.0.1", FIX + "targetPlatform", "NONE");
		PlatformsFilterAction platforms = new PlatformsFilterAction(set("wMFix.None"));
		assertEquals(fixes(anywhere), platforms.execute(fixes(anywhere, nowhere)));
		assertTrue(platforms.getFailedFixes().get("wMFix.None").contains("not available for your platform"));
	}

	@Test
	void subfixesJavaAndDuplicates() {
		// The super and sub fixes are linked through subFixName and superFixName/superFixVersion
		// properties. With installation-specific options the selected sub fix is dropped and
		// reported, while default options keep both.
		FixUnit superFix = fix("wMFix.Super", "1.0.0.1", FIX + "subFixName", "wMFix.Sub");
		FixUnit subFix = fix("wMFix.Sub", "1.0.0.1", FIX + "superFixName", "wMFix.Super", FIX + "superFixVersion",
				"1.0.0.1");
		ProvisionOptions installationSpecific = new ProvisionOptions();
		installationSpecific.setInstallationSpecific(true);
		SubfixesFilterAction subfixes = new SubfixesFilterAction(set("wMFix.Sub"), installationSpecific);
		assertEquals(fixes(superFix), subfixes.execute(fixes(superFix, subFix)));
		assertTrue(subfixes.getFailedFixes().containsKey("wMFix.Sub"));
		assertEquals(fixes(superFix, subFix),
				new SubfixesFilterAction(set(), new ProvisionOptions()).execute(fixes(superFix, subFix)));

		FixUnit java32 = fix("wMFix.SJP.Java32.W64", "1.0.0.1");
		// When the flag is false, executing on the 32-bit Java fix sets SHUTDOWN_REQUIRED; when it
		// is true, the result code is 0 even without calling execute.
		JavaFilterAction java = new JavaFilterAction(set("wMFix.SJP.Java32.W64"), false);
		java.execute(fixes(java32));
		assertEquals(ErrorCodes.SHUTDOWN_REQUIRED.intValue(), java.getResultCode());
		assertEquals(0, new JavaFilterAction(set("wMFix.SJP.Java32.W64"), true).getResultCode());

		// Both twins share one empowerFixId, so both are kept, yet the failure stored under that
		// id names each of them.
		FixUnit twin1 = fix("wMFix.Twin1", "1.0.0.1", "com.zallador.fix.empowerFixId", "IS_10.5_Fix1");
		FixUnit twin2 = fix("wMFix.Twin2", "1.0.0.1", "com.zallador.fix.empowerFixId", "IS_10.5_Fix1");
		DuplicatedFilterAction duplicated = new DuplicatedFilterAction(set("IS_10.5_Fix1"));
		assertEquals(fixes(twin1, twin2), duplicated.execute(fixes(twin1, twin2)));
		String reason = duplicated.getFailedFixes().get("IS_10.5_Fix1");
		assertTrue(reason.contains(twin1.getInternalName()) && reason.contains(twin2.getInternalName()), reason);
	}

	@Test
	void onlyThe32BitJavaFixFailsWithout32BitJava() {
		FixUnit java32 = fix("wMFix.SJP.Java32.W64", "1.0.0.1");
		// Of the two selected fixes, only the 32-bit Java fix is reported; is1 passes this filter.
		JavaFilterAction java = new JavaFilterAction(set("wMFix.SJP.Java32.W64", "wMFix.IS"), false);
		java.execute(fixes(java32, is1));
		assertEquals(set("wMFix.SJP.Java32.W64"), java.getFailedFixes().keySet());
	}

	@Test
	void installedCustomerDiagnoserBlocksFixesOfItsProducts() {
		// The installed diagnoser covers IS 10.5.0 with key cd1, so is1, which targets that
		// product, is reported with the key but still returned; um is not reported.
		FixUnit installedDiagnoser = productFix("wMFix.CD", "10.5.0.1", "wMProduct.IS", "10.5.0",
				"com.zallador.wm.type.customdiagnoser", "true", "com.zallador.wm.customdiagnoser.key", "cd1");
		InstalledCustomerDiagnoserFilterAction blocked = new InstalledCustomerDiagnoserFilterAction(set(),
				Collections.<IFixUnit>singleton(installedDiagnoser), new ProvisionOptions());
		assertEquals(fixes(is1, um), blocked.execute(fixes(is1, um)));
		assertEquals(set(is1.getInternalName()), blocked.getFailedFixes().keySet());
		assertTrue(blocked.getFailedFixes().get(is1.getInternalName()).contains("cd1"));

		ProvisionOptions uninstallPatchesAuto = new ProvisionOptions();
		// With automatic patch uninstall enabled, the installed diagnoser no longer blocks is1.
		uninstallPatchesAuto.setUninstallPatchesAuto(true);
		InstalledCustomerDiagnoserFilterAction auto = new InstalledCustomerDiagnoserFilterAction(set(),
				Collections.<IFixUnit>singleton(installedDiagnoser), uninstallPatchesAuto);
		auto.execute(fixes(is1));
		assertFalse(auto.getFailedFixes().containsKey(is1.getInternalName()));
	}
}
