/*
 * Tests FixesFilteringManager over a fixed set of fix units. The manager helper builds a temporary
 * installation with one product properties file and wraps it in a FixServiceFacade whose install
 * directory and installed fixes are overridden. It then initialises the manager with a repository
 * of is1, is2, um and diagnoser. The tests check which fixes survive filtering, how a selected fix
 * whose product is absent is reported as an error, and which fixes are hidden in install and
 * uninstall sessions.
 */
package com.zallador.fixinstall.spm.internal.filter;

import static com.zallador.fixinstall.spm.internal.TestFixes.fixes;
import static com.zallador.fixinstall.spm.internal.TestFixes.productFix;
import static com.zallador.fixinstall.spm.internal.TestFixes.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.FixServiceProvider;
import com.zallador.fixinstall.spm.internal.FixUnit;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filter chain as an install runs it: an installation with IS 10.5.0 and one IS fix installed,
 * a repository with fixes for IS and UM and a customer diagnoser.
 */
class FixesFilteringManagerTest {

	/**
	 * is1, is2 and is3 share fix id and target product and differ only in fix version, so the
	 * version alone decides which one is the latest; is3 is left out of the helper's repository
	 * and appears only in the hiding test.
	 */
	private final FixUnit is1 = productFix("wMFix.IS", "10.5.0.1", "wMProduct.IS", "10.5.0");
	private final FixUnit is2 = productFix("wMFix.IS", "10.5.0.2", "wMProduct.IS", "10.5.0");
	private final FixUnit is3 = productFix("wMFix.IS", "10.5.0.3", "wMProduct.IS", "10.5.0");
	private final FixUnit um = productFix("wMFix.UM", "10.5.0.1", "wMProduct.UM", "10.5.0");
	/**
	 * Targets the same product as is1 but carries two extra property pairs, a custom-diagnoser
	 * type flag and a key; the first test expects it to be absent from the filtered fixes even
	 * though its product is installed.
	 */
	private final FixUnit diagnoser = productFix("wMFix.CD", "10.5.0.1", "wMProduct.IS", "10.5.0",
			"com.zallador.wm.type.customdiagnoser", "true", "com.zallador.wm.customdiagnoser.key", "cd1");

	@TempDir
	Path installDir;

	/** The facade of the installation, its installed fixes given (they are read by the update manager). */
	private FixesFilteringManager manager(Collection<IFixUnit> installedFixes) throws Exception {
		// Only IS gets a properties file here, so um's target product is absent from the
		// installation, which the second test relies on for its error.
		Path products = Files.createDirectories(installDir.resolve("install/products"));
		Files.write(products.resolve("IS.prop"), "version=10.5.0\n".getBytes());
		// Pins the install directory to the temporary one and returns the caller's installed fixes
		// instead of what the facade would otherwise supply.
		FixServiceFacade fixService = new FixServiceFacade(new FixServiceProvider()) {
			@Override
			public File getInstallDir() {
				return installDir.toFile();
			}

			@Override
			public Collection<IFixUnit> getInstalledFixUnits() {
				return installedFixes;
			}
		};
		fixService.setOSGiProfilesFactoryService(new OSGiProfilesFactory(installDir.toFile()));
		FixesFilteringManager manager = new FixesFilteringManager(Arrays.asList(is1, is2, um, diagnoser), fixService,
				new ProvisionOptions());
		manager.init();
		return manager;
	}

	@Test
	void installsTheLatestFixOfInstalledProducts() throws Exception {
		FixesFilteringManager manager = manager(Collections.singleton(is1));
		assertEquals(set("wMProduct.IS_10.5.0"), manager.getInstalledProducts());
		// With is1 installed and nothing selected, only is2 remains: is1 is already installed, um
		// has no product and diagnoser is not offered.
		assertEquals(fixes(is2), manager.getFilteredFixes(set(), set(), false));
		assertTrue(manager.generateFilterResult().generateStatus().isOK());
	}

	@Test
	void reportsSelectedFixesOfOtherProductsWithTheFirstReason() throws Exception {
		FixesFilteringManager manager = manager(Collections.emptySet());
		// Selecting wMFix.UM with nothing installed yields no fixes; the rejection is kept in the
		// filter result, keyed by the fix id, and turns its status into ERROR.
		assertTrue(manager.getFilteredFixes(set("wMFix.UM"), set(), false).isEmpty());
		FilterResult result = manager.generateFilterResult();
		assertEquals(IStatus.ERROR, result.generateStatus().getSeverity());
		assertEquals(set("wMFix.UM"), result.getFailedFixesFromActions().keySet());
		assertTrue(result.getDetailedMessage().contains("wMFix.UM\nReason: You've selected wMFix.UM, but you don't have the target product(s)"),
				result.getDetailedMessage());
	}

	@Test
	void hidesInstalledAndSupersededFixes() throws Exception {
		ProvisionOptions showAll = new ProvisionOptions();
		showAll.setShowAll(true);
		// Built without repository fixes, with a null facade and without init, so only
		// setInstalledFixes and setInstallSession feed getFilteredOutFixes below.
		FixesFilteringManager manager = new FixesFilteringManager(Collections.emptyList(), null, showAll);
		manager.setInstalledFixes(Collections.singleton(is2));

		manager.setInstallSession(true);
		// Install session with is2 installed: is2 is hidden as installed and is1 as older, leaving
		// is3 and um.
		assertEquals(fixes(is3, um), manager.getFilteredOutFixes(fixes(is1, is2, is3, um)));

		// uninstall, show all: only the installed fix itself is hidden
		manager.setInstallSession(false);
		// is1 shows again, so with showAll set the older fix is hidden in the install session but
		// not in this one.
		assertEquals(fixes(is1, is3, um), manager.getFilteredOutFixes(fixes(is1, is2, is3, um)));
	}
}
