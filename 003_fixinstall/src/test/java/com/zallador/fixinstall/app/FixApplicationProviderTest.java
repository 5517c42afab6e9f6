package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.framework.IFixApplication;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creates the application of each front end through the provider and reads its context. Without
 * the OSGi host (the core bundle's context, the provisioning agent) initialization stops after the
 * context and its configuration are set up, so that is what is read here.
 */
class FixApplicationProviderTest {

	@TempDir
	static Path sumHome;

	@BeforeAll
	static void useSumHome() {
		System.setProperty("SUM.HOME", sumHome.toString());
	}

	@Test
	void createsEachApplicationTypeWithItsContext() {
		for (String type : new String[] { IFixApplication.TYPE_GUI, IFixApplication.TYPE_CMDLINE,
				IFixApplication.TYPE_HEADLESS }) {
			AppResponse.Application response = new FixApplicationProvider().createApplication(type);

			assertNotNull(response.getStatus());
			AppContext context = response.getApplication().getContext();
			assertEquals(type, context.getAppType());
			assertNotNull(context.getConfigSession());
			assertSame(ConfigSession.UserPrivacyResponse.PROMPT, context.getConfigSession().getPrivacyResponse());
			assertEquals(ProductionServers.PROD_REPO_SERVER.toString(), context.getFixRepo().getRepoServer());
			assertNotNull(context.getProvisionStats());
		}
	}
}
