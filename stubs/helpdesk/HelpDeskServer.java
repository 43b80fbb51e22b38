/*
 * Stand-in for the maker's help desk, which is not rebuilt here. A small HTTP server on 127.0.0.1
 * that takes the feedback form's post (FeedbackActivity.postFeedback, form-encoded) at
 * /helpDeskApi/api.json.php, prints what it received, and answers 200 when the post holds a name,
 * an email and a message, 400 when one is missing. The app finds it through the "helpdesk_url"
 * setting (default: the helpdesk_url string, port 8089).
 * Run alone: java helpdesk.HelpDeskServer [port]
 */
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HelpDeskServer implements HttpHandler {
    public static final String PATH = "/helpDeskApi/api.json.php";

    private final HttpServer server;
    private final PrintStream out;
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private HelpDeskServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    /** Starts the server on the port (0: any free one) of 127.0.0.1, printing to out. */
    public static HelpDeskServer start(int port, PrintStream out) throws IOException {
        return new HelpDeskServer(port, out);
    }

    public static void main(String[] args) throws IOException {
        HelpDeskServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, System.out);
        System.out.println("help desk stand-in at " + s.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to put in the "helpdesk_url" setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The posts taken so far, oldest first, each as its form fields. */
    public List<Map<String, String>> getReceived() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "{\"status\":\"error\",\"error\":\"POST only\"}";
        } else {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            received.add(form);
            out.println("help desk: feedback received");
            for (Map.Entry<String, String> field : form.entrySet())
                out.println("  " + field.getKey() + ": " + field.getValue());
            String missing = null;
            for (String key : new String[]{"name", "email", "message"}) {
                String value = form.get(key);
                if (value == null || value.trim().isEmpty()) {
                    missing = key;
                    break;
                }
            }
            if (missing == null) {
                code = 200;
                answer = "{\"status\":\"ok\",\"ticket\":" + received.size() + "}";
            } else {
                code = 400;
                answer = "{\"status\":\"error\",\"missing\":\"" + missing + "\"}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "a=1&b=x%20y" gives {a: "1", b: "x y"}, in the order sent. */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
