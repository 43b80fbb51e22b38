/*
 * Stand-in for the ad server, which is the maker's and is not rebuilt. A small HTTP server on
 * 127.0.0.1 for the app's ad client: it serves the banner list (data/banners.json, sent with the
 * ETag that the client keeps and sends back), the banner images (data/images) and the beacon list
 * (data/beacons.json, when there is one), and takes the tracker upload, the registration, the
 * click and message reports and the beacon notices, printing what it got.
 * Run: java -cp <app classes> adserver.AdServer [port [dataDir]] (port 8085 and stubs/adserver/data
 * by default); the client's "SERVER_URL" preference (file "adclient"), by default the
 * ad_server_url resource http://127.0.0.1:8085, points at it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AdServer {
    private static final String[] POST_PATHS = {"/tracker/android", "/clientlocation/register",
            "/banners/bannerclick", "/messages/notifyaction", "/beacons/notify"};
    private final HttpServer server;
    private final File dataDir;
    /** Every post taken, as "path {field=value, ...}", oldest first. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to put in the client's SERVER_URL preference. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/banners/infonew.json")) {
                log(path, body);
                sendBannerList(exchange);
            } else if (path.startsWith("/banners/files/")) {
                sendFile(exchange, new File(new File(dataDir, "images"), path.substring("/banners/files/".length())));
            } else if (path.equals("/beacons/info.json")) {
                log(path, body);
                sendFile(exchange, new File(dataDir, "beacons.json"));
            } else if (isPostPath(path)) {
                log(path, body);
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isPostPath(String path) {
        for (String postPath : POST_PATHS) {
            if (postPath.equals(path)) return true;
        }
        return false;
    }

    /** The list with its ETag written first; 304 when the client already has this one. */
    private void sendBannerList(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, "banners.json");
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String eTag = hex(sha1(content));
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
            return;
        }
        String json = new String(content, StandardCharsets.UTF_8).trim();
        String withTag = "{ETAG: \"" + eTag + "\", " + json.substring(1);
        exchange.getResponseHeaders().set("ETag", eTag);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, 200, withTag.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        File root = dataDir.getCanonicalFile();
        if (!file.getCanonicalPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : (body.length == 0 ? -1 : body.length));
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Prints and keeps a post; a gzip-base64 tracker upload is unpacked to its XML. */
    private void log(String path, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(key, value);
        }
        if ("gzip-base64".equals(fields.get("compression")) && fields.containsKey("xml")) {
            try {
                byte[] packed = Base64.getDecoder().decode(fields.get("xml"));
                fields.put("xml", new String(readAll(new GZIPInputStream(new ByteArrayInputStream(packed))), StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException e) {
                fields.put("xml", "(unreadable: " + e + ")");
            }
        }
        String entry = path + " " + fields;
        posts.add(entry);
        System.out.println("AdServer got " + entry);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static byte[] sha1(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/adserver/data");
        AdServer server = new AdServer(port, dataDir);
        System.out.println("AdServer listening on " + server.getUrl() + ", serving " + dataDir);
    }
}
