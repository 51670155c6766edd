/*
 * Stand-in for the app's backend server: a small HTTP server (the JDK's com.sun.net.httpserver) with its data in
 * memory. The app's AppAction posts forms to /api/<call>; each call answers the JSON fields the screens read.
 * Start it with Backend.start(port) (0 = a free port) and point ZZApplication.serverUrl at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    /** One call of the app: the form it posted, the user its token names (or null), and the request. */
    public static class Call {
        public final Map<String, String> form;
        public final Account.User user;
        public final HttpExchange exchange;
        public final byte[] body;

        Call(Map<String, String> form, Account.User user, HttpExchange exchange, byte[] body) {
            this.form = form;
            this.user = user;
            this.exchange = exchange;
            this.body = body;
        }

        public String get(String key) {
            String value = form.get(key);
            return value == null ? "" : value;
        }
    }

    public interface Api {
        JSONObject answer(Call call) throws Exception;
    }

    private static final Map<String, Api> apis = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static void register(String name, Api api) {
        apis.put(name, api);
    }

    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return url();
        }
        Account.register();
        Pay.register();
        Ocr.register();
        Parse.register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", Backend::handleApi);
        server.createContext("/agreement/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/agreement/".length());
            send(exchange, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head><body><h3>" + name + "</h3><p>协议正文</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/pay/", Pay::page);
        server.createContext("/file/", Upload::handle);
        IdPhoto.register(server);
        Home.register(server);
        server.start();
        log("listening on " + url());
        return url();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 200).put("message", "success").put("data", data == null ? "" : data);
    }

    public static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static void handleApi(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null) {
                form.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            }
            Account.User user = Account.byToken(exchange.getRequestHeaders().getFirst("tokenid"));
            Api api = apis.get(name);
            answer = api == null ? fail(404, "unknown call " + name).toString()
                    : api.answer(new Call(form, user, exchange, body)).toString();
        } catch (Exception e) {
            e.printStackTrace();
            answer = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        log(name + " -> " + answer);
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        while ((len = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, len);
        }
        return buffer.toByteArray();
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static JSONArray array(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
