package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logs in to a fix server answering on this machine as the data service does.
 */
class EmpowerSessionTest {

	private static final String DOWNLOAD_PASSWORD = "dl-123456789";

	private HttpServer server;
	private FixRepoRemote repo;

	@TempDir
	static Path sumHome;

	@BeforeAll
	static void useSumHome() {
		// the logs go to the update manager home
		System.setProperty("SUM.HOME", sumHome.toString());
	}

	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cgi-bin/dataserveMASTER.cgi", exchange -> {
			String request = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					"UTF-8");
			String answer;
			if ("G".equals(request)) {
				answer = "OK,a=dl-user:" + DOWNLOAD_PASSWORD;
			} else {
				Map<String, String> params = new HashMap<>();
				for (String pair : request.split("&")) {
					int index = pair.indexOf('=');
					if (index > 0) {
						params.put(pair.substring(0, index), pair.substring(index + 1));
					}
				}
				int mask = 123456789 & 0xff;
				String hex = params.get("str2");
				byte[] password = new byte[hex.length() / 2];
				for (int i = 0; i < password.length; i++) {
					password[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ mask);
				}
				boolean valid = "alice".equals(params.get("str1"))
						&& "s3cr\u00e9t".equals(new String(password, StandardCharsets.UTF_8));
				answer = valid ? "true" : "ERROR: 2 bad credentials";
			}
			byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		repo = new FixRepoRemote("http://localhost:" + server.getAddress().getPort() + "/updates/prodRepo/");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void loginKeepsTheDownloadCredentials() {
		EmpowerSession session = new EmpowerSession();
		session.fixRepo = repo;

		AppResponse.Connection response = session.loginEmpower("alice", "s3cr\u00e9t", new NullProgressMonitor());

		assertTrue(response.getStatus().isOK(), response.getStatus().toString());
		assertTrue(response.isEmpowerAuthenticated());
		assertEquals("dl-user", session.getHtAuthUserId());
		assertEquals(DOWNLOAD_PASSWORD, session.getHtAuthPassword());
		assertFalse(session.isInternal());
	}

	@Test
	void rejectedCredentialsGiveCode25AndUnreachableServersAskForAProxy() {
		IStatus status = new EmpowerSession().login(repo, "alice", "wrong");
		assertFalse(status.isOK());
		assertEquals(25, status.getCode());

		EmpowerSession session = new EmpowerSession();
		session.fixRepo = repo;
		server.stop(0);
		AppResponse.Connection response = session.loginEmpower("alice", "s3cr\u00e9t", new NullProgressMonitor());
		assertFalse(response.getStatus().isOK());
		assertTrue(response.isPromptForProxy());
	}
}
