/*
 * Starts one HeadlessServer for the class, sends requests with the JDK HTTP client and reads the
 * JSON answers with Vert.x JsonObject. The tests share one install directory and change it, so
 * @Order sets a sequence: 1 reads the fix profile before anything is installed, 2 lists, resolves,
 * mirrors and tries a failing install, 3 installs AVAILABLE from the image, 4 uninstalls
 * INSTALLED, 5 lists every job. Tests without @Order get JUnit's default order, which is higher
 * than all of these, so they run last. Jobs are started by POST and polled through /jobs/:id until
 * they leave RUNNING or SCHEDULED.
 */
package com.zallador.fixinstall.headless.verticles;

import static com.zallador.fixinstall.headless.verticles.HeadlessServer.AVAILABLE;
import static com.zallador.fixinstall.headless.verticles.HeadlessServer.DEPENDENT;
import static com.zallador.fixinstall.headless.verticles.HeadlessServer.INSTALLED;
import static com.zallador.fixinstall.headless.verticles.HeadlessServer.OTHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each route of the headless server on the install directory and image of {@link HeadlessServer}.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerVerticleTest {

	/**
	 * Static, so one directory serves the whole class and the server's state carries from test to
	 * test.
	 */
	@TempDir
	static Path tmp;

	static HeadlessServer headless;
	static String server;
	/**
	 * One client is reused for every request.
	 */
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		headless = HeadlessServer.start(tmp);
		server = "http://localhost:" + headless.port;
	}

	@AfterAll
	static void stop() throws Exception {
		headless.stop();
	}

	@Test
	void healthcheckAnswersOk() throws Exception {
		assertEquals(200, get("/system/healthcheck").statusCode());
	}

	@Test
	@Order(1)
	void installedListsTheFixesOfTheFixProfile() throws Exception {
		// asked once before the fix profile exists (no fix installed yet)
		File profile = new File(headless.installDir, "install/fix/profile");
		// Renaming the profile away gives the state of an install with no fixes; asserting each
		// renameTo keeps a failed rename from passing unnoticed, and the rename back must happen
		// before later tests read the profile.
		File away = new File(headless.installDir, "install/fix/profile.away");
		assertTrue(profile.renameTo(away));
		assertEquals(Set.of(), names(new JsonObject(get("/fixes/installed").body()).getJsonArray("fixUnits")));
		assertTrue(away.renameTo(profile));

		HttpResponse<String> response = get("/fixes/installed");

		assertEquals(200, response.statusCode(), response.body());
		JsonArray fixes = new JsonObject(response.body()).getJsonArray("fixUnits");
		assertEquals(Set.of(INSTALLED, OTHER), names(fixes));
		JsonObject installed = fixes.stream().map(JsonObject.class::cast).filter(f -> f.getString("internalName").equals(INSTALLED))
				.findFirst().get();
		assertEquals("Installed Fix 2", installed.getString("displayName"));
		// The version 10.5.0.0002 comes back as major 10, minor 5, micro 0 and qualifier 0002, as
		// written by the module that ServerVerticle registers.
		assertEquals(new JsonObject().put("major", 10).put("minor", 5).put("micro", 0).put("qualifier", "0002"), installed.getJsonObject("version"));
	}

	@Test
	@Order(2)
	void availableListsTheImageFixesForTheInstalledProducts() throws Exception {
		HttpResponse<String> response = post("/fixes/list/available", fromImage(AVAILABLE));

		assertEquals(200, response.statusCode(), response.body());
		// Asking for AVAILABLE lists DEPENDENT too, since the answer holds the image fixes for the
		// installed products, not just the one named.
		assertEquals(Set.of(AVAILABLE, DEPENDENT), names(new JsonObject(response.body()).getJsonArray("fixUnits")));
	}

	@Test
	@Order(2)
	void theFixServerIsTheSourceWithTheDownloadCredentialsOfEachLogin() throws Exception {
		HttpResponse<String> available = post("/fixes/list/available", fromServer(AVAILABLE));
		assertEquals(200, available.statusCode(), available.body());
		assertEquals(Set.of(AVAILABLE), names(new JsonObject(available.body()).getJsonArray("fixUnits")));

		// the next login hands out other download credentials
		Files.writeString(new File(headless.fixServerData, "download.properties").toPath(), "user=dl2\npassword=987654321\n");
		HttpResponse<String> dependencies = post("/fixes/dependencies", fromServer(AVAILABLE));

		assertEquals(200, dependencies.statusCode(), dependencies.body());
		assertEquals(Set.of(AVAILABLE), names(new JsonObject(dependencies.body()).getJsonArray("fixUnits")));
	}

	@Test
	@Order(2)
	void installWithAWrongPasswordEndsInErrorAndInstallsNothing() throws Exception {
		// A wrong password still starts a job (finished asserts 200 and a job id); the failure
		// shows only as the job's ERROR status.
		JsonObject job = finished(post("/fixes/install", new JsonObject(fromServer(AVAILABLE)).put("password", "wrong").encode()));

		assertEquals("ERROR", job.getString("jobStatus"), job.encode());
		assertFalse(names(new JsonObject(get("/fixes/installed").body()).getJsonArray("fixUnits")).contains(AVAILABLE));
	}

	@Test
	@Order(2)
	void dependenciesOfAnImageFixHoldIt() throws Exception {
		HttpResponse<String> response = post("/fixes/dependencies", fromImage(AVAILABLE));

		assertEquals(200, response.statusCode(), response.body());
		// AVAILABLE requires no other fix, so its dependencies are just itself.
		assertEquals(Set.of(AVAILABLE), names(new JsonObject(response.body()).getJsonArray("fixUnits")));
	}

	@Test
	@Order(3)
	void installRunsAsJobAndInstallsTheImageFix() throws Exception {
		// Runs after the order 2 tests, which need AVAILABLE not yet installed.
		JsonObject job = finished(post("/fixes/install", fromImage(AVAILABLE)));

		assertEquals("DONE", job.getString("jobStatus"), job.encode());
		assertEquals(Set.of(AVAILABLE), names(job.getJsonArray("fixUnits")));
		assertTrue(names(new JsonObject(get("/fixes/installed").body()).getJsonArray("fixUnits")).contains(AVAILABLE));
		// its readme, read from the image
		assertEquals("Readme of Available Fix 0007\n",
				Files.readString(new File(headless.installDir, "install/fix/readme/Available_Fix_0007_readme.txt").toPath()));
	}

	@Test
	@Order(4)
	void uninstallOfAFixRemovesItAndTheFixesRequiringIt() throws Exception {
		// Referrals of INSTALLED are the fixes that require it, here OTHER.
		HttpResponse<String> referrals = post("/fixes/referrals", new JsonObject().put("fixes", List.of(INSTALLED)).encode());
		assertEquals(200, referrals.statusCode(), referrals.body());
		assertEquals(Set.of(OTHER), names(new JsonObject(referrals.body()).getJsonArray("fixUnits")));

		JsonObject job = finished(post("/fixes/uninstall", new JsonObject().put("fixes", List.of(INSTALLED)).encode()));

		assertEquals("Fix uninstall", job.getString("jobName"));
		assertEquals("DONE", job.getString("jobStatus"), job.encode());
		// INSTALLED and OTHER are both gone; AVAILABLE remains from the order 3 install.
		assertEquals(Set.of(AVAILABLE), names(new JsonObject(get("/fixes/installed").body()).getJsonArray("fixUnits")));
	}

	@Test
	@Order(2)
	void mirrorRunsAsJobAndCopiesTheImageFixWithItsDependency() throws Exception {
		File mirror = tmp.resolve("mirror").toFile();
		// Mirroring DEPENDENT must copy AVAILABLE as well, because DEPENDENT requires it.
		JsonObject job = finished(post("/mirror/create", new JsonObject(fromImage(DEPENDENT)).put("destinationRepoType", "MIRROR")
				.put("destinationRepoUrl", mirror.getAbsolutePath()).encode()));

		assertEquals("DONE", job.getString("jobStatus"), job.encode());
		assertNull(job.getString("errorMsg"));
		assertTrue(new File(mirror, "content.jar").isFile());
		assertTrue(new File(mirror, "binary/" + DEPENDENT).isFile());
		assertTrue(new File(mirror, "binary/" + AVAILABLE).isFile());
	}

	@Test
	@Order(5)
	void jobsListsTheProgressOfEveryJob() throws Exception {
		HttpResponse<String> response = get("/jobs");

		assertEquals(200, response.statusCode(), response.body());
		JsonArray jobs = new JsonArray(response.body());
		// By order 5 four jobs have run: the failed install, the mirror, the install and the
		// uninstall, so at least four are listed.
		assertTrue(jobs.size() >= 4, response.body());
		// Job ids are taken to run from 1 upward without gaps, and each job fetched by id must
		// equal its entry in the list.
		for (int id = 1; id <= jobs.size(); id++) {
			assertTrue(jobs.contains(new JsonObject(get("/jobs/" + id).body())), "job " + id + " missing: " + response.body());
		}
	}

	@Test
	void jobThatFailsReportsTheError() throws Exception {
		// a mirror without destination
		JsonObject job = finished(post("/mirror/create", fromImage(AVAILABLE)));

		assertEquals("ERROR", job.getString("jobStatus"), job.encode());
		assertTrue(job.getString("errorMsg").contains("Cannot create fix repo object!"), job.encode());
	}

	@Test
	void jobOfAWrongOrUnknownIdIsABadRequest() throws Exception {
		HttpResponse<String> wrong = get("/jobs/abc");
		HttpResponse<String> unknown = get("/jobs/999");

		// Both an id that is not a number and an id with no job give 400 with an errorMessage
		// body.
		assertEquals(400, wrong.statusCode());
		assertEquals("Wrong id format. Id must be integer!", new JsonObject(wrong.body()).getString("errorMessage"));
		assertEquals(400, unknown.statusCode());
		assertEquals("Job with id 999 does not exist!", new JsonObject(unknown.body()).getString("errorMessage"));
	}

	@Test
	void malformedBodyFailsTheRequest() throws Exception {
		// Broken JSON gives 500 on both a fix route and the mirror route.
		assertEquals(500, post("/fixes/install", "{not json").statusCode());
		assertEquals(500, post("/mirror/create", "{not json").statusCode());

		// the next answer comes once both handlers have ended: they wrote nothing after the failure
		assertEquals(200, get("/system/healthcheck").statusCode());
		// The log lies under SUM.HOME, which HeadlessServer sets to SAGUpdateManager in the
		// install directory.
		String log = Files.readString(new File(headless.installDir, "SAGUpdateManager/logs/info/info.log").toPath());
		// That message appears when a handler writes after its response has ended.
		assertFalse(log.contains("Response head already sent"), "the handler went on after failing");
	}

	/** The job's progress once it has finished. */
	static JsonObject finished(HttpResponse<String> started) throws Exception {
		assertEquals(200, started.statusCode(), started.body());
		int id = new JsonObject(started.body()).getInteger("jobId");
		// 300 polls 100 ms apart give a job about 30 seconds to finish.
		for (int i = 0; i < 300; i++) {
			JsonObject job = new JsonObject(get("/jobs/" + id).body());
			// a job still waiting for its turn has no status yet
			if (job.getString("jobStatus") != null && !Set.of("RUNNING", "SCHEDULED").contains(job.getString("jobStatus"))) {
				return job;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + id + " still runs");
	}

	static String fromImage(String fix) {
		// An install or mirror request from the image, with empty provision options.
		return new JsonObject().put("sourceRepoType", "IMAGE").put("sourceRepoUrl", headless.image.getAbsolutePath()).put("fixes", List.of(fix))
				.put("provisionOptions", new JsonObject()).encode();
	}

	static String fromServer(String fix) {
		// The same request from the fix server's prodRepo repository, carrying that server's test
		// account.
		return new JsonObject().put("sourceRepoType", "REMOTE").put("sourceRepoUrl", "http://localhost:" + headless.fixServer.getPort() + "/updates/prodRepo/")
				.put("username", "alice").put("password", "pw").put("fixes", List.of(fix)).put("provisionOptions", new JsonObject()).encode();
	}

	static Set<String> names(JsonArray fixes) {
		// A set of internal names, so order does not matter and duplicates collapse.
		return fixes.stream().map(f -> ((JsonObject) f).getString("internalName")).collect(Collectors.toSet());
	}

	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(server + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String body) throws Exception {
		// The JSON content type is sent with every POST, including the malformed bodies.
		return http.send(HttpRequest.newBuilder(URI.create(server + path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
