package com.zallador.fixinstall.shared.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.FixActionParser;
import com.zallador.fixinstall.core.FixTreeProcessorFactory;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.testsupport.TestFixes;

import java.nio.file.Path;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions, token and tree processors this part's plugin.xml registers load the way the core
 * loads them: every action under a name of its own, no token claimed twice.
 */
class ActionRegistrationTest {

	@TempDir
	Path sumHome;

	@Test
	void everyRegisteredActionLoadsUnderItsOwnName() throws Exception {
		System.setProperty("SUM.HOME", sumHome.toString());
		IExtensionRegistry registry = TestFixes.registry("com.zallador.fixinstall.actions", "../002_fixinstall/plugin.xml",
				"com.zallador.fixinstall.shared.actions", "plugin.xml");

		AppContext appContext = new AppContext();
		appContext.setAction(AppAction.INSTALL_IMAGE);
		SAGProvContext context = new SAGProvContext(appContext);

		assertEquals(registry.getConfigurationElementsFor("com.zallador.fixinstall.core.fixActions").length,
				context.getAllActionsMap().size());
		new FixActionParser();
		assertEquals(2, new FixTreeProcessorFactory().getProcessors().size());
	}
}
