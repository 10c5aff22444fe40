/*
 * Serves a game catalogue over HTTP from a properties file: one handler answers API calls by their
 * method parameter with JSON, and another streams files from the files folder, whole or as one
 * requested byte range. The constructor loads the catalogue, binds the server and starts it on
 * daemon threads, so a caller can read getPort, change entries with set while it runs, and read
 * lastQuery afterwards. Each API request is split into query pairs, recorded under its method, and
 * checked against an MD5 sign built from a fixed list of keys. The request is then answered with
 * status "0" and a result, or with status "1" and a message when the method or game is unknown.
 * Game, category and app fields come from catalogue keys of the form game.<id>.<field>,
 * category.<id>.categoryName and app.<field>. A key that is absent comes out as a quoted "null"
 * string in the JSON.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game portal the app talks to, written for this project: the API
 * (GET /game2/direct?method=...&sign=...) and its file host (/files/...), answering from
 * catalogue.properties and the files/ folder beside this file. Listens on 127.0.0.1 only.
 * Start: java stubs/portal/PortalServer.java <port> [folder, default stubs/portal]
 */
public class PortalServer {
    /** Same secret literal and filter as the app's UrlParameters. */
    private static final String SIGN_CODE = "SIGN_SECRET_PLACEHOLDER";
    private static final String FILTER = "[`~!@#$%^&*()+=|{}':;'\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
    private static final String[] SIGNED = {"appkey", "categoryId", "gameId", "locale", "messageFormat", "method",
            "source", "timestamp", "version"};
    private static final String[] LIST_KEYS = {"gameName", "gameCategoryIds", "packageName", "packageVersion",
            "packageVersionName", "packageSize", "downCount", "gameDesc"};
    private static final String[] DETAIL_KEYS = {"publishDate", "language", "minimumVersionCode", "developers"};
    private static final String[] UPDATE_KEYS = {"gameName", "packageSize", "packageName", "packageVersion",
            "packageVersionName", "updateWords"};
    private static final String[] APP_KEYS = {"packageVersion", "packageVersionName", "packageAddr", "packageWords",
            "packageSize", "packageName", "forceUpdate"};

    private final Properties cat = new Properties();
    private final File files;
    private final HttpServer server;
    private final Map<String, String> asked = new ConcurrentHashMap<>();

    public PortalServer(File folder, int port) throws IOException {
        InputStream in = new FileInputStream(new File(folder, "catalogue.properties"));
        try {
            cat.load(in);
        } finally {
            in.close();
        }
        files = new File(folder, "files");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/game2/direct", this::api);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets a catalogue entry while the server runs, e.g. app.packageVersion. */
    public void set(String key, String value) {
        cat.setProperty(key, value);
    }

    /** The query of the last request for the method, or null. */
    public String lastQuery(String method) {
        return asked.get(method);
    }

    public static void main(String[] args) throws IOException {
        PortalServer s = new PortalServer(new File(args.length > 1 ? args[1] : "stubs/portal"), Integer.parseInt(args[0]));
        System.out.println("Stand-in portal on http://127.0.0.1:" + s.getPort() + " (app: -Dlemonhelper.portal=http://127.0.0.1:" + s.getPort() + ")");
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        asked.put(String.valueOf(q.get("method")), String.valueOf(raw));
        if (!sign(q).equals(q.get("sign"))) {
            send(ex, 403, "application/json", json(error("wrong sign")).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String id = q.get("gameId");
        Object result;
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (String.valueOf(q.get("method"))) {
            case "index.recommend":
                result = page(ids("recommended"), null);
                break;
            case "game.billboard":
                List<String> ranked = ids("games");
                ranked.sort((a, b) -> Integer.parseInt(game(b, "downCount")) - Integer.parseInt(game(a, "downCount")));
                result = page(ranked, q);
                reply.put("total", ranked.size());
                break;
            case "category.index":
                List<Object> cats = new ArrayList<>();
                for (String c : ids("categories")) {
                    cats.add(obj("gameCategoryId", c, "categoryName", cat.getProperty("category." + c + ".categoryName"),
                            "categoryIconUrl", "icons/cat" + c + ".png", "categoryGameAmount", inCategory(c).size()));
                }
                result = obj("total", cats.size(), "list", cats);
                break;
            case "game.category":
                result = page(inCategory(q.get("categoryId")), q);
                break;
            case "game.details":
                if (game(id, "gameName") == null) {
                    result = null;
                    break;
                }
                Map<String, Object> details = item(id);
                copy(details, "game." + id + ".", DETAIL_KEYS);
                details.put("packageVideoAddr", "");
                List<Object> shots = new ArrayList<>();
                for (String shot : game(id, "screenshots").split(",")) {
                    if (!shot.isEmpty()) {
                        shots.add(obj("imageUrl", shot));
                    }
                }
                details.put("imageArrays", shots);
                result = details;
                break;
            case "game.download":
                result = game(id, "gameName") == null ? null : obj("packageAddr", "apk/" + id, "packageType", "1",
                        "packageName", game(id, "packageName"), "packageSize", game(id, "packageSize"));
                break;
            case "game.lastVersion":
                List<Object> versions = new ArrayList<>();
                for (String g : String.valueOf(q.get("gameIds")).split(",")) {
                    if (game(g, "gameName") != null) {
                        Map<String, Object> v = obj("gameId", g, "downloadType", "1");
                        copy(v, "game." + g + ".", UPDATE_KEYS);
                        versions.add(v);
                    }
                }
                result = versions;
                break;
            case "app.lastVersion":
                result = copy(new LinkedHashMap<>(), "app.", APP_KEYS);
                break;
            case "file.serves.url":
                result = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
                break;
            default:
                result = null;
        }
        if (result == null) {
            reply = error("nothing for method " + q.get("method") + (id == null ? "" : " and gameId " + id));
        } else {
            reply.put("status", "0");
            reply.put("result", result);
        }
        send(ex, 200, "application/json", json(reply).getBytes(StandardCharsets.US_ASCII));
    }

    /** The sign UrlParameters.getSign makes: md5 of secret + filtered signed params + secret. */
    static String sign(Map<String, String> q) {
        StringBuilder s = new StringBuilder();
        for (String k : SIGNED) {
            String v = q.get(k);
            if (v != null && !v.isEmpty()) {
                s.append(k).append('=').append(v).append('&');
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((SIGN_CODE
                    + s.toString().replaceAll(FILTER, "").trim() + SIGN_CODE).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> ids(String key) {
        String v = cat.getProperty(key, "");
        return v.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(v.split(",")));
    }

    private List<String> inCategory(String category) {
        List<String> in = new ArrayList<>();
        for (String g : ids("games")) {
            if (game(g, "gameCategoryIds").equals(category)) {
                in.add(g);
            }
        }
        return in;
    }

    private String game(String id, String key) {
        return cat.getProperty("game." + id + "." + key);
    }

    private Map<String, Object> item(String id) {
        Map<String, Object> g = obj("gameId", id, "thumbnailUrl", "icons/" + id + ".png", "downloadType", "1", "type", 0,
                "gameCategoryNames", cat.getProperty("category." + game(id, "gameCategoryIds") + ".categoryName"));
        return copy(g, "game." + id + ".", LIST_KEYS);
    }

    /** One page of games (pageIndex from 1; count 0 or absent: all) with the list's total. */
    private Map<String, Object> page(List<String> ids, Map<String, String> q) {
        int count = q == null ? 0 : number(q.get("count"));
        int from = count <= 0 ? 0 : Math.max(0, number(q.get("pageIndex")) - 1) * count;
        List<Object> list = new ArrayList<>();
        for (int i = from; i < ids.size() && (count <= 0 || i < from + count); i++) {
            list.add(item(ids.get(i)));
        }
        return obj("total", ids.size(), "list", list);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Map<String, Object> copy(Map<String, Object> to, String prefix, String[] keys) {
        for (String k : keys) {
            to.put(k, cat.getProperty(prefix + k));
        }
        return to;
    }

    private static Map<String, Object> error(String message) {
        return obj("status", "1", "message", message);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** JSON text, non-ASCII escaped as \\uXXXX so the bytes read the same in any charset. */
    private static String json(Object o) {
        StringBuilder s = new StringBuilder();
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            s.append(map ? '{' : '[');
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                s.append(s.length() > 1 ? "," : "");
                s.append(map ? json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
            }
            return s.append(map ? '}' : ']').toString();
        }
        if (o instanceof Number) {
            return o.toString();
        }
        s.append('"');
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    /** A file of files/, whole or the part a Range header asks for; 404 when there is none. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(files, path);
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        ex.sendResponseHeaders(code, to - from + 1 > 0 ? to - from + 1 : -1);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        OutputStream out = ex.getResponseBody();
        try {
            in.seek(from);
            byte[] buf = new byte[8192];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
