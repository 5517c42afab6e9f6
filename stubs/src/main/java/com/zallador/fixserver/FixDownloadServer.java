/*
 * Stand-in for the fix download server that the online jobs log in to (outside code no registry
 * serves): the server the core's app.EmpowerSession, app.FixRepoRemote and
 * core.utils.RepositoryUtil talk to. A small HTTP server answering from a data folder:
 *
 *   accounts.properties       <user>=<password>: the customer accounts that may log in
 *   download.properties       user=<id>, password=<password>: the credentials handed out at the
 *                             login handshake, with which the repositories are downloaded (the
 *                             password ends in digits: the client masks the account password
 *                             with them)
 *   suites/<user>.json        the user's product suites (extended maintenance), a JSON array of
 *                             {"suiteacronym", "version", "em_date", "release_date", "products"}
 *   statistics/               uploaded provisioning statistics are stored here, one file each
 *   updates/<repo>/...        the p2 repositories of fixes (content.jar, artifacts.jar, the fix
 *                             artifacts, readme/...), served at /updates/<repo>/...
 *
 * Requests:
 *   POST /cgi-bin/dataserveMASTER.cgi (and dataserveSUMMASTER.cgi), URL-encoded body:
 *     "G"  answers "OK,a=<download user>:<download password>"
 *     "G&str1=<user>&str2=<masked password>&hint=validate&isCCE=..."  answers "true" for an
 *       account's credentials, else "false"
 *   GET  /cgi-bin/updateaccess.cgi?G  answers "OK,a=<download user>:<download password>" too (the
 *     handshake before readme downloads)
 *   GET  /sumv2/api/getemprofile?user=<user>&pwd=<password>  the user's suites (401 for bad
 *     credentials)
 *   POST /sumv2/api/statistics  stores the JSON body
 *   GET/HEAD /updates/<repo>/<path>  a file of the repository, with the download credentials
 *     (HTTP basic, 401 without them)
 *
 * The client builds these URLs from the -server <host>:<repo> argument (plain http with
 * -useSSL false) and uses the default port, so the server listens on port 80 unless told
 * otherwise. Start: java -cp fixinstall-stubs.jar com.zallador.fixserver.FixDownloadServer
 * <data folder> [port]
 */
package com.zallador.fixserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FixDownloadServer {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final AtomicInteger uploads = new AtomicInteger();

    private FixDownloadServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/cgi-bin/dataserveMASTER.cgi", this::login);
        server.createContext("/cgi-bin/dataserveSUMMASTER.cgi", this::login);
        server.createContext("/cgi-bin/updateaccess.cgi", this::login);
        server.createContext("/sumv2/api/getemprofile", this::suites);
        server.createContext("/sumv2/api/statistics", this::statistics);
        server.createContext("/updates/", this::repositoryFile);
        server.setExecutor(executor);
    }

    /** Starts serving the data folder on the port (0: any free port). */
    public static FixDownloadServer start(int port, File folder) throws IOException {
        FixDownloadServer fixServer = new FixDownloadServer(port, folder);
        fixServer.server.start();
        return fixServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: FixDownloadServer <data folder> [port]");
            System.exit(2);
        }
        FixDownloadServer fixServer = start(args.length > 1 ? Integer.parseInt(args[1]) : 80, new File(args[0]));
        System.out.println("Fix download server on port " + fixServer.getPort() + ", data in " + fixServer.folder);
    }

    private void login(HttpExchange exchange) throws IOException {
        boolean access = exchange.getRequestURI().getPath().endsWith("/updateaccess.cgi");
        if (!(access ? "GET" : "POST").equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String body = access ? exchange.getRequestURI().getRawQuery() : read(exchange.getRequestBody());
        Map<String, String> request = parameters(URLDecoder.decode(body == null ? "" : body, StandardCharsets.UTF_8));
        Properties download = properties("download.properties");
        String downloadUser = download.getProperty("user");
        String downloadPassword = download.getProperty("password");
        if (downloadUser == null || downloadPassword == null) {
            send(exchange, 500, "ERROR: no download credentials\n");
        } else if (!request.containsKey("str1")) {
            send(exchange, 200, "OK,a=" + downloadUser + ":" + downloadPassword + "\n");
        } else {
            String password = unmask(request.getOrDefault("str2", ""), downloadPassword);
            send(exchange, 200, isAccount(request.get("str1"), password) + "\n");
        }
    }

    private void suites(HttpExchange exchange) throws IOException {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String user = decode(query.get("user"));
        if (!isAccount(user, decode(query.get("pwd")))) {
            send(exchange, 401, "");
            return;
        }
        File file = new File(folder, "suites" + File.separator + user + ".json");
        send(exchange, 200, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]");
    }

    private void statistics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        File dir = new File(folder, "statistics");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "-" + uploads.incrementAndGet() + ".json");
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath());
        }
        send(exchange, 200, "");
    }

    private void repositoryFile(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "");
            return;
        }
        if (!hasDownloadCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"fixes\"");
            send(exchange, 401, "");
            return;
        }
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
    }

    private boolean hasDownloadCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        Properties download = properties("download.properties");
        return credentials.equals(download.getProperty("user") + ":" + download.getProperty("password"));
    }

    private boolean isAccount(String user, String password) {
        return user != null && password != null && password.equals(properties("accounts.properties").getProperty(user));
    }

    /**
     * The client sends the account password as hex bytes, each XORed with the low byte of the
     * number the download password ends with (its last nine characters).
     */
    private static String unmask(String hex, String downloadPassword) {
        String digits = downloadPassword.length() > 9 ? downloadPassword.substring(downloadPassword.length() - 9) : downloadPassword;
        int mask = Integer.parseInt(digits) & 0xff;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ mask);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private Properties properties(String name) {
        Properties properties = new Properties();
        File file = new File(folder, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // an unreadable file holds no entries
            }
        }
        return properties;
    }

    private static Map<String, String> parameters(String text) {
        Map<String, String> parameters = new HashMap<>();
        if (text == null) {
            return parameters;
        }
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                parameters.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return parameters;
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
