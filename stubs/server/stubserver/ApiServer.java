// Replacement server for the app's API (the real service can't be had): this file is the transport.
// It serves /api.php?r=<action> (and plain paths) on loopback, reads the query, form, raw and
// multipart bodies, checks the oauth_token/__uid pair, routes each action to the feature class that
// registered it, and answers HTTP 200 with Content-Length. A failure is {"error_code":N,"error":..}.
// Start: java stubserver.ApiServer [port] (default: the stubserver.port property, else 8980).
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {
    public static final int DEFAULT_PORT = 8980;
    /** The setting the app's AVC reads for the server's port. */
    public static final String PORT_PROPERTY = "stubserver.port";

    /** An action: returns a JSON object or array, or a String sent as it is. */
    public interface Action {
        Object run(Request q) throws Exception;
    }

    /** A failed call, answered as {"error_code":code,"error":text} plus any extra keys. */
    public static final class ApiError extends RuntimeException {
        public final int code;
        public final JSONObject extra = new JSONObject();

        public ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /**
     * One call: its action (r on /api.php, else the path), parameters (form body over query, last
     * value wins), body and caller.
     */
    public static final class Request {
        public final String action;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        /** The file name each file part gave. */
        public final Map<String, String> fileNames = new HashMap<>();
        public final byte[] body;
        public final String remote;
        /** The caller, set for actions registered with auth. */
        public Store.User user;

        Request(String path, String query, String contentType, byte[] body, String remote) {
            this.body = body;
            this.remote = remote;
            parseForm(query, params);
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9));
            } else if (isFormText(body)) {
                parseForm(new String(body, StandardCharsets.US_ASCII), params);
            }
            action = "/api.php".equals(path) ? params.getOrDefault("r", "") : path;
        }

        public String str(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        /** A required value; a missing one fails with 10016. */
        public String need(String key) {
            String v = params.get(key);
            if (v == null) throw new ApiError(10016, "missing parameter " + key);
            return v;
        }

        public long num(String key, long def) {
            try {
                return Long.parseLong(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        private static boolean isFormText(byte[] b) {
            for (byte c : b) if (c < 0x20 || c > 0x7e) return false;
            return b.length > 0;
        }

        private static void parseForm(String s, Map<String, String> into) {
            if (s == null) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                try {
                    into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception ignored) {
                    // not form text after all (a raw body)
                }
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length + 2;
                int next = indexOf(body, delim, start);
                if (next < 0 || start > next) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = Math.max(headEnd + 4, next - 2);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                String name = attr(head, "name");
                if (name != null) {
                    if (attr(head, "filename") != null) {
                        files.put(name, data);
                        fileNames.put(name, attr(head, "filename"));
                    }
                    else params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    private static final class Route {
        final boolean auth;
        final Action action;

        Route(boolean auth, Action action) {
            this.auth = auth;
            this.action = action;
        }
    }

    public final Store store = new Store();
    private final NotificationActions notifications;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    private ApiServer() throws IOException {
        new AccountActions(this);
        new ChannelActions(this);
        ChatActions chat = new ChatActions(this);
        new GroupActions(this, chat);
        new StickerActions(this);
        new FriendActions(this);
        new AlbumActions(this);
        new FileActions(this);
        new GeoActions(this);
        new CallActions(this, chat);
        new CallOutActions(this);
        notifications = new NotificationActions(this);
        new FollowActions(this);
        new PostActions(this);
        new SettingsActions(this);
        new FeedActions(this);
    }

    /**
     * Registers an action (an r value, or a path such as "/setup/apk.html"); with auth, the call
     * must carry a valid oauth_token and __uid.
     */
    public void route(String action, boolean auth, Action a) {
        routes.put(action, new Route(auth, a));
    }

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        log("listening on 127.0.0.1:" + s.port());
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        store.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code made for a mobile number or e-mail (null if none). */
    public String lastCode(String account) {
        return store.lastCode(account);
    }

    /** Queues a channel packet of kind t ("msg", "update_typing", "update_status") for a user. */
    public void queue(int uid, String t, JSONObject item) {
        store.queue(uid, t, item);
    }

    static void log(String line) {
        System.out.println("[stubserver] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        String action = "";
        try (InputStream in = ex.getRequestBody()) {
            Request q = new Request(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes(),
                    String.valueOf(ex.getRemoteAddress()));
            action = q.action;
            reply = dispatch(q);
        } catch (ApiError e) {
            reply = error(e.code, e.getMessage(), action);
            ((JSONObject) reply).putAll(e.extra);
        } catch (Exception e) {
            log(action + " failed: " + e);
            reply = error(10001, "system error", action);
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply
                : (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof String && ((String) reply).startsWith("<html>")
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Request q) throws Exception {
        Route route = routes.get(q.action);
        if (route == null && q.action.startsWith("/hcloud/")) route = routes.get("/hcloud/");
        if (route == null) throw new ApiError(10020, "request api not found");
        synchronized (store) {
            if (route.auth) {
                q.user = store.checkToken(q.str("__uid", null), q.str("oauth_token", null));
                q.user.ver = q.str("ver", q.user.ver);
            }
            Object reply = route.action.run(q);
            notifications.sync();
            if (!q.action.equals("apiChannel")) log(q.action + (q.user == null ? "" : " by " + q.user.id));
            return reply;
        }
    }

    private static JSONObject error(int code, String text, String action) {
        log(action + " -> error " + code + " " + text);
        JSONObject o = new JSONObject();
        o.put("error_code", code);
        o.put("error", text);
        o.put("request", action.startsWith("/") ? action : "/api.php?r=" + action);
        return o;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        start(port);
    }
}
