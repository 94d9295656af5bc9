/*
 * Stand-in for the portal's version API, which can't be had here. Answers
 * GET /tv/api/check_app_version.php?type=T over HTTPS on 127.0.0.1:443 with the newest release
 * of type T in a releases data file (releases.json beside this file), or success=false when T has
 * none. Its key is the one the build makes with keytool, read from the javax.net.ssl.trustStore
 * settings that also make the app's JVM trust it; the hosts file maps media-portal.example here.
 */
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the releases file over TLS, using the trust store and its password as its own key store,
 * and starts listening from the constructor. Every request rereads and reparses the file, so edits
 * take effect without a restart. The last type parameter wins, the highest version_code of that
 * type is returned, and a file that can't be read or parsed fails the exchange as an IOException.
 * Only successful replies add to answered(), and close() stops at once.
 */
public final class VersionApiServer implements AutoCloseable {
    private final HttpsServer server;
    private final AtomicInteger answered = new AtomicInteger();

    public VersionApiServer(Path releasesFile) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/tv/api/check_app_version.php", exchange -> {
            String type = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("type=")) type = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            byte[] body;
            try {
                body = answer(new String(Files.readAllBytes(releasesFile), StandardCharsets.UTF_8), type)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.incrementAndGet();
        });
        server.start();
    }

    /** The newest release of the given type, in the shape the app's update check reads. */
    private static JSONObject answer(String releasesJson, String type) throws Exception {
        JSONArray releases = new JSONObject(releasesJson).getJSONArray("releases");
        JSONObject newest = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (type.equals(release.getString("type"))
                    && (newest == null || release.getInt("version_code") > newest.getInt("version_code"))) {
                newest = release;
            }
        }
        JSONObject response = new JSONObject().put("success", newest != null);
        if (newest != null) {
            response.put("data", new JSONObject()
                    .put("version_code", newest.getInt("version_code"))
                    .put("download_url", newest.getString("download_url"))
                    .put("is_mandatory", newest.getBoolean("is_mandatory"))
                    .put("release_notes", newest.getString("release_notes")));
        }
        return response;
    }

    /** How many version checks have been answered. */
    public int answered() {
        return answered.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
