/*
 * Stand-in for the web app's backend at https://app.example and https://streetline.example, which
 * can't be had here. It listens on 127.0.0.1:443 with the certificate in the key store that the build
 * makes (javax.net.ssl.trustStore, which the tests trust); -Djdk.net.hosts.file points the app's
 * host names at it. It answers:
 *   GET  /api/android/update?current=N  the update info of the APK file it was started with,
 *                                       available when its versionCode is above N;
 *   GET  /android/latest.apk            that file;
 *   POST /api/voice/signal              keeps the JSON body and the Cookie header in signals.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {

    /** A hang-up or other call signal as it arrived. */
    public record Signal(String body, String cookie) {}

    public final List<Signal> signals = Collections.synchronizedList(new ArrayList<>());

    private final HttpsServer server;
    private final File apk;
    private final int versionCode;
    private final String updateInfo;

    /** Starts serving apk, described by the given version; stop() when done. */
    public Backend(File apk, int versionCode, String versionName, String notes) throws Exception {
        this.apk = apk;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        updateInfo = "\"versionCode\":" + versionCode + ",\"versionName\":" + JSONObject.quote(versionName) + ",\"notes\":" + JSONObject.quote(notes)
                + ",\"sha256\":\"" + sha256 + "\",\"size\":" + bytes.length + ",\"url\":\"/android/latest.apk\"}";
        this.versionCode = versionCode;

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/android/update", this::update);
        server.createContext("/android/latest.apk", this::download);
        server.createContext("/api/voice/signal", this::signal);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        Matcher current = Pattern.compile("(?:^|&)current=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        boolean available = versionCode > (current.find() ? Integer.parseInt(current.group(1)) : 0);
        reply(exchange, "application/json", ("{\"available\":" + available + "," + updateInfo).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        // Read at each request: a file changed after start no longer matches its sha256.
        reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private void signal(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        signals.add(new Signal(body, exchange.getRequestHeaders().getFirst("Cookie")));
        reply(exchange, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
