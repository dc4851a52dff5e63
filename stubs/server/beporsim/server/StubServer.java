// Stand-in for the app's server (not available): plain JDK HTTP on 127.0.0.1 and a free port. It answers
// each path the app posts to with the JSON its parsers read, and keeps what the app sends in memory.
package beporsim.server;

import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** Answers one call; null means 404. */
    public interface Route {
        JSONObject answer(Call call) throws Exception;
    }

    /** One POST: its path below the base URL and its form fields. */
    public static class Call {
        public final String path;
        public final Map<String, String> form;

        Call(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }

        public String get(String name) {
            return form.get(name);
        }
    }

    /** An account as the app creates it; fields holds whatever else the app sent for it. */
    public static class Account {
        public final String id;
        public String email, mobile, password, name;
        public boolean verified = true, emailVerified = true;
        public int balance;
        public final Map<String, String> fields = new HashMap<>();

        Account(String id) {
            this.id = id;
        }
    }

    public static final String BASE_PATH = "/api/v2";

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    public final List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
    public final List<String> devices = Collections.synchronizedList(new ArrayList<String>());

    public StubServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(BASE_PATH, this::handle);
        route("/register", call -> {
            String device = "dev" + (devices.size() + 1);
            devices.add(device);
            return ok("register").put("device", device);
        });
        PointRoutes.register(this);
        StartRoutes.register(this);
        BlogRoutes.register(this);
        AuthRoutes.register(this);
        AccountRoutes.register(this);
        MatchRoutes.register(this);
        StatsRoutes.register(this);
        GameRoutes.register(this);
        VoteRoutes.register(this);
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The last call to the path, or null. */
    public Call last(String path) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).path.equals(path)) return calls.get(i);
            }
        }
        return null;
    }

    public Account addAccount(String email, String mobile, String password, String name) {
        Account account = new Account(String.valueOf(accounts.size() + 1));
        account.email = email;
        account.mobile = mobile;
        account.password = password;
        account.name = name;
        accounts.add(account);
        return account;
    }

    /** The account whose email or mobile is given. */
    public Account find(String username) {
        synchronized (accounts) {
            for (Account account : accounts) {
                if (username != null && (username.equals(account.email) || username.equals(account.mobile))) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The account that the call's "key" (Encryptor.encrypt of the two stored credentials) names, or null. */
    public Account user(Call call) {
        String plain = decrypt(call.get("key"), KeyProvider.getKey(), KeyProvider.apiKey(), "REPLACE_WITH_KEY");
        if (plain == null || !plain.contains("\n")) return null;
        String[] parts = plain.split("\n", 2);
        Account account = find(parts[0]);
        return account != null && parts[1].equals(account.password) ? account : null;
    }

    /** The text that one of the keys encrypted, or null. */
    public static String decrypt(String hex, String... keys) {
        if (hex == null) return null;
        for (String key : keys) {
            try {
                return new String(new Encryptor(key).decrypt(hex), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // the next key
            }
        }
        return null;
    }

    public static JSONObject ok(String name) throws Exception {
        return answer(name, "0", "Done");
    }

    public static JSONObject answer(String name, String status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg).put("#", name);
    }

    public static JSONObject error(String status, String msg) throws Exception {
        return answer("error", status, msg);
    }

    /** An answer that is an array, {"name":[...]}, for the parsers that read one. */
    public static JSONObject list(String name, JSONArray items) throws Exception {
        return new JSONObject().put("#", name).put("[]", items);
    }

    public static JSONObject unauthorized() throws Exception {
        return error("401", "Please log in again");
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            Call call = new Call(path, parse(read(exchange.getRequestBody())));
            calls.add(call);
            Route route = routes.get(path);
            JSONObject inner = route == null ? null : route.answer(call);
            if (inner == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = (String) inner.remove("#");
            Object value = inner.has("[]") ? inner.get("[]") : inner;
            byte[] body = new JSONObject().put(name, value).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
