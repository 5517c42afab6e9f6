/*
 * Copies the assembled update manager tree into a temporary install root and runs its shell
 * scripts as separate processes, checking the command line, the headless HTTP server, the GUI
 * under a virtual X display and the scripts' relaunch behaviour. installUpdateManager runs once
 * before all tests, so every test shares one installation: a copy of the tree, a server
 * configuration with a free port, a product file and a p2 profile holding one fix. The run helpers
 * start a script with optional extra environment and return its exit code and merged output, while
 * get sends HTTP requests to the configured port and reports -1 when nothing answers. Two tests
 * put a shell script in place of java through JAVA_HOME that logs its arguments, so the relaunch
 * logic is checked without starting the program.
 */
package com.zallador.fixinstall.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the assembled update manager (bin/ scripts, Equinox, the bundles) in its own process, from a copy placed
 * where it is installed: in the install directory it manages, as <install root>/SAGUpdateManager. The install
 * directory holds one product and one installed fix.
 */
class AssembledProgramsTest {

    /**
     * The sum.dir system property overrides the location; the default is relative to the working
     * directory.
     */
    private static final Path ASSEMBLED = Path.of(System.getProperty("sum.dir", "target/SAGUpdateManager"));
    /**
     * Must match the displayName property written into the profile, since both the command line
     * and the HTTP tests search their output for it.
     */
    private static final String FIX_NAME = "License Core Fix 1";

    @TempDir
    static Path installRoot;
    private static Path sum;
    private static int port;

    @BeforeAll
    static void installUpdateManager() throws IOException {
        sum = installRoot.resolve("SAGUpdateManager");
        // Files.walk visits a directory before its entries, so each directory exists before files
        // are copied into it; COPY_ATTRIBUTES tries to keep attributes such as the permissions the
        // bin scripts need to be executable.
        try (Stream<Path> files = Files.walk(ASSEMBLED)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = sum.resolve(ASSEMBLED.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // headless server can bind the same port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server's scheme, host and port written here are the ones get() uses to reach it.
        Files.writeString(sum.resolve("UpdateManager/conf/sum.cnf"), "scheme=http\nhost=localhost\nport=" + port + "\n");

        // Its version 10.15.0.0.0 is the one the profile's fix names as targetProductVersion.
        write("install/products/license.prop", "name=License\nversion=10.15.0.0.0\n");
        // A profile with id self whose webm_install_dir points at the install root and whose one
        // unit is flagged as a fix with FIX_NAME as its display name.
        write("install/fix/profile/org.eclipse.equinox.p2.engine/profileRegistry/self.profile/1.profile",
                "<?xml version='1.0' encoding='UTF-8'?>\n<?profile version='1.0.0'?>\n<profile id='self' timestamp='1'>\n"
                        + "  <properties size='2'><property name='regular' value='true'/>"
                        + "<property name='webm_install_dir' value='" + installRoot + "'/></properties>\n"
                        + "  <units size='1'>\n    <unit id='wMFix.License.Core_10.15.0.0001' version='10.15.0.0001'>\n"
                        + "      <properties size='5'>\n"
                        + "        <property name='com.zallador.wm.type.fix' value='true'/>\n"
                        + "        <property name='com.zallador.wm.fix.displayName' value='" + FIX_NAME + "'/>\n"
                        + "        <property name='com.zallador.wm.fix.targetProduct' value='license'/>\n"
                        + "        <property name='com.zallador.wm.fix.targetProductName' value='license'/>\n"
                        + "        <property name='com.zallador.wm.fix.targetProductVersion' value='10.15.0.0.0'/>\n"
                        + "      </properties>\n      <provides size='1'><provided namespace='org.eclipse.equinox.p2.iu'"
                        + " name='wMFix.License.Core_10.15.0.0001' version='10.15.0.0001'/></provides>\n"
                        + "    </unit>\n  </units>\n</profile>\n");
    }

    @Test
    void commandLinePrintsUsage() throws Exception {
        // Usage exits with 0 and lists the -readScript option.
        Run run = run("UpdateManagerCMD.sh", "-h");

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("-readScript"), run.output);
    }

    @Test
    void commandLineViewsInstalledFixes() throws Exception {
        Run run = run("UpdateManagerCMD.sh", "-action", "viewInstalledFixes", "-installDir", installRoot.toString());

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Installed fixes") && run.output.contains(FIX_NAME), run.output);
    }

    @Test
    void headlessServerAnswersHealthcheckAndInstalledFixes() throws Exception {
        // the script returns once the server answers; the server ends itself 3 s after, having no jobs
        Run start = run(Map.of("JAVA_OPTIONS", "-Dcom.zallador.fixinstall.headless.ttl=3000"
                + " -Dcom.zallador.fixinstall.headless.ttl.check.interval=500"), "UpdateManagerCMD.sh", "-headless");
        // Reaching this line means the start script has returned; its exit code is checked first.
        try {
            assertEquals(0, start.exitCode, start.output);
            assertEquals(200, get("/system/healthcheck").status);
            Response installed = get("/fixes/installed");
            assertEquals(200, installed.status, installed.body);
            // The body is matched with spaces around the colon, the pretty-printed JSON layout the
            // server returns.
            assertTrue(installed.body.contains("\"displayName\" : \"" + FIX_NAME + "\""), installed.body);
        } finally {
            // Waits up to 60 s, polling every 500 ms, until healthcheck gives -1, meaning the
            // connection fails and the server has stopped, so later tests see no server on this
            // port.
            long deadline = System.currentTimeMillis() + 60_000;
            while (get("/system/healthcheck").status != -1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
        }
    }

    @Test
    void guiOpensLandingWindowUnderXvfb() throws Exception {
        // Without both tools the test is skipped rather than failed.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/Xvfb")) && Files.isExecutable(Path.of("/usr/bin/xwininfo")),
                "needs Xvfb and xwininfo (Debian packages xvfb, x11-utils)");
        // Xvfb picks a free display and writes its number to standard output
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Process gui = null;
        try {
            // With -displayfd 1 Xvfb prints the chosen display number on its standard output;
            // readLine blocks until it does.
            String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
            // The GUI's output goes to a file, so an unread pipe never fills and stalls it.
            ProcessBuilder guiBuilder = new ProcessBuilder(sum.resolve("bin/UpdateManagerGUI.sh").toString())
                    .redirectErrorStream(true).redirectOutput(Files.createTempFile(installRoot, "gui", ".out").toFile());
            guiBuilder.environment().put("DISPLAY", display);
            gui = guiBuilder.start();
            long deadline = System.currentTimeMillis() + 120_000;
            String windows = "";
            // Polls once a second for up to 120 s and stops early if the GUI process exits;
            // xwininfo prints window names in double quotes, hence the quotes in the match.
            while (!windows.contains("\"Update Manager\"") && gui.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                ProcessBuilder xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true);
                xwininfo.environment().put("DISPLAY", display);
                Process listing = xwininfo.start();
                windows = new String(listing.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                listing.waitFor();
            }
            assertTrue(windows.contains("\"Update Manager\""), windows);
        } finally {
            if (gui != null) {
                // Stops the GUI and waits for it before stopping Xvfb, whose display it uses.
                gui.destroy();
                gui.waitFor(30, TimeUnit.SECONDS);
            }
            xvfb.destroy();
        }
    }

    @Test
    void guiStartsAgainWithoutItsActionAfterHome() throws Exception {
        // a java that ends the first time as Home does, with exit status 65
        Path java = installRoot.resolve("jdk/bin/java");
        // Each call appends its arguments to java.runs and counts the lines: after the first call
        // the count is 1, so it exits 65; after the second the count is 2 and it exits 0.
        write("jdk/bin/java", "#!/bin/sh\necho \"$@\" >> \"$0.runs\"\n[ $(wc -l < \"$0.runs\") -gt 1 ] || exit 65\n");
        assertTrue(java.toFile().setExecutable(true));

        // JAVA_HOME points the script at the fake java above.
        Run run = run(Map.of("JAVA_HOME", installRoot.resolve("jdk").toString()), "UpdateManagerGUI.sh", "-action", "Revert", "-x", "y");

        assertEquals(0, run.exitCode, run.output);
        List<String> runs = Files.readAllLines(Path.of(java + ".runs"));
        assertEquals(2, runs.size(), runs.toString());
        // The second run drops -action Revert but keeps -x y.
        assertTrue(runs.get(0).endsWith("application -action Revert -x y") && runs.get(1).endsWith("application -x y"), runs.toString());
    }

    @Test
    void scriptsStartOnceMoreInRestartModeAfterASelfUpdate() throws Exception {
        // a java that leaves restart_script each time, as a self update does
        Path restartScript = sum.resolve("UpdateManager/restart_script");
        Path java = installRoot.resolve("selfupdating/bin/java");
        // Leaves restart_script on every call, so the scripts' restart path is taken after every
        // launch.
        write("selfupdating/bin/java", "#!/bin/sh\necho \"$@\" >> \"$0.runs\"\ntouch '" + restartScript + "'\n");
        assertTrue(java.toFile().setExecutable(true));
        Map<String, String> environment = Map.of("JAVA_HOME", installRoot.resolve("selfupdating").toString());

        // Runs 0 and 1: a normal launch, then a relaunch carrying -Dsum.restart=true.
        assertEquals(0, run(environment, "UpdateManagerCMD.sh", "-x", "y").exitCode);
        // Run 2 only: a -selfUpdate command-line launch is not relaunched.
        assertEquals(0, run(environment, "UpdateManagerCMD.sh", "-selfUpdate", "true").exitCode);
        // the GUI's -selfUpdate run records the new version in its restart
        assertEquals(0, run(environment, "UpdateManagerGUI.sh", "-selfUpdate", "true").exitCode);

        List<String> runs = Files.readAllLines(Path.of(java + ".runs"));
        // Five runs in all: two from the first command-line call, one from the self update and two
        // from the GUI.
        assertEquals(5, runs.size(), runs.toString());
        assertTrue(!runs.get(0).contains("-Dsum.restart") && runs.get(1).contains("-Dsum.restart=true ")
                && runs.get(1).endsWith("application -x y") && runs.get(2).endsWith("-selfUpdate true"), runs.toString());
        assertTrue(!runs.get(3).contains("-Dsum.restart") && runs.get(4).contains("-Dsum.restart=true ")
                && runs.get(4).endsWith("application.application -selfUpdate true"), runs.toString());
        // The scripts remove restart_script once they have relaunched.
        assertFalse(Files.exists(restartScript));
    }

    /**
     * Paths are relative to the install root; missing parent directories are created.
     */
    private static void write(String path, String content) throws IOException {
        Path file = installRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static Run run(String script, String... args) throws IOException, InterruptedException {
        return run(Map.of(), script, args);
    }

    private static Run run(Map<String, String> environment, String script, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(sum.resolve("bin").resolve(script).toString());
        command.addAll(Arrays.asList(args));
        File output = Files.createTempFile(installRoot, "run", ".out").toFile();
        // Standard error is merged into one output file, so the process never blocks on a full
        // pipe and the output keeps both streams.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().putAll(environment);
        Process process = builder.start();
        // nothing typed: each prompt takes its default
        process.getOutputStream().close();
        // Runs taking over 3 minutes are killed; exitValue then reports the killed process's
        // status.
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly().waitFor();
        }
        return new Run(process.exitValue(), Files.readString(output.toPath(), StandardCharsets.UTF_8));
    }

    private static Response get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(60_000);
            int status = connection.getResponseCode();
            // Statuses of 400 and above have their body in the error stream, which can be null, so
            // the body is then empty.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new Response(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException notListening) {
            // Any IOException, such as a refused connection, maps to -1, the value the shutdown
            // loop waits for.
            return new Response(-1, notListening.toString());
        }
    }

    private record Run(int exitCode, String output) {
    }

    private record Response(int status, String body) {
    }
}
