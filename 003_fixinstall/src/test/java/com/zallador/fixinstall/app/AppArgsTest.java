package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppArgsTest {

	@TempDir
	static Path sumHome;

	@BeforeAll
	static void useSumHome() {
		// the logs go to the update manager home
		System.setProperty("SUM.HOME", sumHome.toString());
	}

	@Test
	void launcherWindowArgumentsAreAccepted() throws Exception {
		String[] args = { "-windowWidth", "1024.4", "-windowPositionY", "20" };
		AppArgs appArgs = new AppArgs(args);
		AppContext context = new AppContext();
		context.setAppType("app_gui");

		assertTrue(appArgs.consume(args[0], 0, context).isOK());
		assertTrue(appArgs.consume(args[2], 2, context).isOK());
		assertEquals("1024.4", appArgs.getArgValue("windowWidth"));
		assertEquals("20", appArgs.getArgValue("windowPositionY"));
		assertNull(appArgs.getArgValue("windowHeight"));
	}
}
