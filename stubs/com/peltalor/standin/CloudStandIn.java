/*
 * Stand-in (not part of the app): the licence/status server https://service.example and the
 * diagnostics host https://ac-planting-diagnostics.example, served over HTTPS on a loopback address
 * so the app's own CloudAccess, UpdateInstaller and DiagnosticUploader run unchanged against it.
 * At start it makes its own certificate for both names with keytool (DIR/standin.p12, password
 * "standin", also the client's trust store) and writes DIR/hosts pointing both names at its
 * address. The app's JVM needs -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/standin.p12
 * -Djavax.net.ssl.trustStorePassword=standin (the pom's surefire argLine sets them for DIR = target/cloud-standin).
 * It is a licence-server stand-in: it never grants a licence or the secret.
 * Settings (system properties, read on each request): standin.mode, standin.message,
 * standin.update.file (an .apk to offer), standin.update.code, standin.update.name,
 * standin.update.prompt, standin.update.message, standin.minimum.
 * Run: java -cp target/classes com.peltalor.standin.CloudStandIn [DIR]   (as root, port 443)
 */
package com.peltalor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIn {
    public static final String[] HOSTS = {"service.example", "ac-planting-diagnostics.example"};
    public static final int ATTEMPTS = 5;
    /** One loopback address per JVM, so stand-ins of parallel builds on one machine don't collide on port 443. */
    static final String ADDRESS = "127." + (10 + new Random().nextInt(200)) + "." + new Random().nextInt(256) + "." + (1 + new Random().nextInt(250));
    static HttpsServer server;
    public static File dir;
    static final Map<String, Integer> remaining = new ConcurrentHashMap<>();
    static final AtomicInteger uploads = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/cloud-standin"));
        System.out.println("cloud stand-in on " + ADDRESS + ":443; app JVM: -Djdk.net.hosts.file=" + new File(dir, "hosts")
            + " -Djavax.net.ssl.trustStore=" + new File(dir, "standin.p12") + " -Djavax.net.ssl.trustStorePassword=standin");
    }

    /** Starts the server (once per JVM until stop()); the certificate is made only when DIR has none. */
    public static synchronized void start(File folder) throws Exception {
        if (server != null) return;
        dir = folder; new File(dir, "uploads").mkdirs();
        File store = new File(dir, "standin.p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + HOSTS[0], "-ext", "SAN=dns:" + HOSTS[0] + ",dns:" + HOSTS[1],
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        Files.writeString(new File(dir, "hosts").toPath(), "127.0.0.1 localhost\n" + ADDRESS + " " + HOSTS[0] + "\n" + ADDRESS + " " + HOSTS[1] + "\n");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CloudStandIn::handle);
        server.start();
    }

    public static synchronized void stop() { if (server != null) server.stop(0); server = null; }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        File update = updateFile();
        if (post && path.equals("/v1/app/status")) reply(exchange, 200, status(update));
        else if (post && path.equals("/v1/app/redeem")) {
            // A well-formed code is refused with a message; anything else gets a bare 400.
            String code = field(text, "code");
            if (code.matches("PC-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")) reply(exchange, 403, "{\"message\":\"授權碼 " + code + " 無效或已被使用\"}");
            else reply(exchange, 400, "{}");
        }
        else if (post && path.equals("/v1/app/secret-unlock")) {
            int left = remaining.merge(field(text, "deviceId"), ATTEMPTS - 1, (was, one) -> Math.max(0, was - 1));
            reply(exchange, left > 0 ? 403 : 429, "{\"message\":\"" + (left > 0 ? "密碼錯誤" : "嘗試次數已用完，請稍後再試") + "\",\"remaining\":" + left + "}");
        } else if (post && path.equals("/v1/logs")) {
            String reference = "DG-" + System.currentTimeMillis() % 100000000 + "-" + uploads.incrementAndGet();
            Files.write(new File(dir, "uploads/" + reference + ".txt").toPath(), body);
            reply(exchange, 200, "{\"reference\":\"" + reference + "\"}");
        } else if (!post && update != null && path.equals("/downloads/" + update.getName())) {
            exchange.sendResponseHeaders(200, update.length());
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(update.toPath(), out); }
        } else reply(exchange, 404, "{\"message\":\"找不到 " + path + "\"}");
    }

    static String status(File update) throws IOException {
        String release = "\"latestVersionName\":\"2.7.2\",\"latestVersionCode\":192";
        if (update != null) {
            byte[] apk = Files.readAllBytes(update.toPath());
            release = "\"latestVersionName\":\"" + System.getProperty("standin.update.name", "2.7.3") + "\",\"latestVersionCode\":"
                + System.getProperty("standin.update.code", "193") + ",\"promptMode\":\"" + System.getProperty("standin.update.prompt", "none")
                + "\",\"downloadUrl\":\"https://" + HOSTS[1] + "/downloads/" + update.getName() + "\",\"sha256\":\"" + sha256(apk)
                + "\",\"size\":" + apk.length + ",\"message\":\"" + System.getProperty("standin.update.message", "") + "\"";
        }
        return "{\"service\":{\"mode\":\"" + System.getProperty("standin.mode", "enabled") + "\",\"message\":\"" + System.getProperty("standin.message", "")
            + "\"},\"release\":{" + release + ",\"minimumVersionCode\":" + System.getProperty("standin.minimum", "1")
            + "},\"license\":{\"required\":true,\"status\":\"none\",\"expiresAt\":0},\"secret\":{\"unlocked\":false,\"configured\":true,\"expiresAt\":0}"
            + ",\"run\":{\"ok\":true,\"takenOver\":false,\"claimed\":false,\"message\":\"\"}}";
    }

    static File updateFile() { String name = System.getProperty("standin.update.file", ""); return name.isEmpty() ? null : new File(name); }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception error) { throw new IOException(error); }
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
