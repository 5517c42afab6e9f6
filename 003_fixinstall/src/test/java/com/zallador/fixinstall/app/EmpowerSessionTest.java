package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import java.nio.file.Path;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logs in to the fix server stand-in with credentials it rejects, then to the server once it is gone.
 */
class EmpowerSessionTest {

	@TempDir
	static Path data;

	@Test
	void rejectedCredentialsGiveCode25AndUnreachableServersAskForAProxy() throws Exception {
		// the logs go to the update manager home
		System.setProperty("SUM.HOME", data.toString());
		FixDownloadServer server = TestFixes.server(null, data.toFile());
		FixRepoRemote repo = new FixRepoRemote("http://localhost:" + server.getPort() + "/updates/prodRepo/");

		IStatus status = new EmpowerSession().login(repo, "alice", "wrong");
		assertFalse(status.isOK());
		assertEquals(25, status.getCode());

		EmpowerSession session = new EmpowerSession();
		// The repository is set directly, without a login that would connect.
		session.fixRepo = repo;
		// The server is stopped first, so the next login cannot reach it.
		server.stop();
		AppResponse.Connection response = session.loginEmpower("alice", "pw", new NullProgressMonitor());
		assertFalse(response.getStatus().isOK());
		assertTrue(response.isPromptForProxy());
	}
}
