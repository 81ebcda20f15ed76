/*
 * SyncServer: a small working replacement of the app's sync web API (WebHelper's api host), which
 * can't be reached from here. It speaks the protocol as the client (WebHelper, SyncService) speaks
 * it: token (password grant), api/Register, and per user Purchase, DeviceSettings, Genre, Artist,
 * song, setlist, SetlistSong, Tag and TagSong under api/v2.0/. Data lives in memory while it runs.
 * Deleted rows are kept as tombstones; LastEdit and the other dates are stored as the client sent
 * them. Purchase GET always answers unpaid (flags 3): it stands in for billing, which is not had.
 *
 * Tests start it in process: SyncServer.start(0) binds a free loopback port; baseUrl() is the value
 * for the app's "sync_server_url" setting. On its own (JDK 17, no other jar):
 *     java stubs/syncserver/syncserver/SyncServer.java [port]
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {

    /** Logins last 30 days. */
    static final long EXPIRES_IN = 2592000;
    static final int PAGE_MAX = 50;

    static class User {
        final String name, password, email;
        final List<String[]> orders = new ArrayList<>();
        final Map<String, String> deviceSettings = new HashMap<>();
        // rows keyed by their id, kept in id order
        final Map<Long, Map<String, Object>> genres = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> artists = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> songs = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> setlists = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> tags = new LinkedHashMap<>();

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    private final HttpServer mServer;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, Object[]> mTokens = new HashMap<>(); // token -> {user, expiry ms}
    private long mNextId = 1;

    private SyncServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer(port);
        server.mServer.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync API replacement listening on " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        try {
            String[] reply = route(ex);
            status = Integer.parseInt(reply[0]);
            body = reply[1];
        } catch (Exception e) {
            status = 400;
            body = json(map("Message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("{") || body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized String[] route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.equals("token") && method.equals("POST"))
            return token(form(raw));
        if (path.equals("api/register") && method.equals("POST"))
            return register(form(raw));
        if (!path.startsWith("api/v2.0/"))
            return reply(404, map("Message", "No such resource"));

        User user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null)
            return reply(401, map("Message", "Authorization has been denied for this request."));

        String res = path.substring("api/v2.0/".length());
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        switch (res) {
            case "purchase":
                if (get)
                    return reply(200, map("flags", 3));
                if (post) {
                    Map<String, String> f = form(raw);
                    user.orders.add(new String[]{f.get("OrderId"), f.get("ProductId")});
                    return reply(201, map("OrderId", f.get("OrderId"), "ProductId", f.get("ProductId")));
                }
                break;
            case "devicesettings":
                if (get) {
                    String stored = user.deviceSettings.get(String.valueOf(query.get("deviceid")));
                    if (stored == null)
                        return reply(200, map("didSyncDeviceSettings", false));
                    return new String[]{"200", "{\"didSyncDeviceSettings\":true," + stored.substring(1)};
                }
                if (put) {
                    String settings = raw.trim();
                    if (!settings.startsWith("{") || !settings.endsWith("}") || settings.length() < 3)
                        return reply(400, map("Message", "Settings must be a JSON object"));
                    user.deviceSettings.put(String.valueOf(query.get("deviceid")), settings);
                    return reply(201, map("deviceid", query.get("deviceid")));
                }
                break;
            case "genre":
            case "artist": {
                boolean genre = res.equals("genre");
                Map<Long, Map<String, Object>> table = genre ? user.genres : user.artists;
                if (get)
                    return reply(200, new ArrayList<>(table.values()));
                if (post) {
                    String name = form(raw).get(genre ? "genre" : "artist");
                    if (name == null || name.isEmpty())
                        return reply(400, map("Message", "Name is required"));
                    return reply(201, named(table, genre ? "GenreId" : "ArtistId", name));
                }
                break;
            }
            case "song":
                if (get && "count".equals(query.get("action")))
                    return new String[]{"200", String.valueOf(user.songs.size())};
                if (get) {
                    List<Object> all = new ArrayList<>();
                    for (Map<String, Object> s : user.songs.values())
                        all.add(songJson(user, s));
                    int start = Math.max(0, Math.min(all.size(), intOr(query.get("start"), 0)));
                    int records = Math.max(0, Math.min(PAGE_MAX, intOr(query.get("records"), PAGE_MAX)));
                    return reply(200, all.subList(start, Math.min(all.size(), start + records)));
                }
                if (post || put) {
                    Map<String, String> f = form(raw);
                    Map<String, Object> song = put ? user.songs.get(longOr(f.get("SongId"), -1)) : new LinkedHashMap<>();
                    if (song == null)
                        return reply(404, map("Message", "No such song"));
                    song.putAll(f);
                    if (f.get("GenreName") != null && !f.get("GenreName").isEmpty())
                        named(user.genres, "GenreId", f.get("GenreName"));
                    if (f.get("ArtistName") != null && !f.get("ArtistName").isEmpty())
                        named(user.artists, "ArtistId", f.get("ArtistName"));
                    if (post) {
                        long id = mNextId++;
                        song.put("SongId", id);
                        song.put("CreatedByUserName", user.name);
                        user.songs.put(id, song);
                    } else {
                        song.put("SongId", longOr(f.get("SongId"), -1));
                    }
                    return reply(201, map("song", map("SongId", song.get("SongId"))));
                }
                break;
            case "setlist":
                if (get) {
                    List<Object> all = new ArrayList<>();
                    for (Map<String, Object> s : user.setlists.values()) {
                        Map<String, Object> out = new LinkedHashMap<>(s);
                        for (String b : new String[]{"MakePublic", "Deprecated", "Deleted"})
                            out.put(b, bool(s.get(b)));
                        all.add(out);
                    }
                    return reply(200, all);
                }
                if (post || put) {
                    Map<String, String> f = form(raw);
                    Map<String, Object> setlist;
                    if (put) {
                        setlist = user.setlists.get(longOr(f.remove("SetlistId"), -1));
                        if (setlist == null)
                            return reply(404, map("Message", "No such setlist"));
                    } else {
                        long id = mNextId++;
                        setlist = new LinkedHashMap<>();
                        setlist.put("SetListId", id);
                        setlist.put("Deleted", "false");
                        setlist.put("CreatedByUserName", user.name);
                        setlist.put("DateCreated", now());
                        setlist.put("songs", new ArrayList<Long>());
                        user.setlists.put(id, setlist);
                    }
                    setlist.putAll(f);
                    return reply(201, map("SetListId", setlist.get("SetListId")));
                }
                break;
            case "tag":
                if (get) {
                    List<Object> all = new ArrayList<>();
                    for (Map<String, Object> t : user.tags.values()) {
                        Map<String, Object> out = new LinkedHashMap<>(t);
                        out.put("Deleted", bool(t.get("Deleted")));
                        all.add(out);
                    }
                    return reply(200, all);
                }
                if (post || put) {
                    Map<String, String> f = form(raw);
                    Map<String, Object> tag;
                    if (put) {
                        tag = user.tags.get(longOr(f.remove("TagId"), -1));
                        if (tag == null)
                            return reply(404, map("Message", "No such tag"));
                    } else {
                        long id = mNextId++;
                        tag = new LinkedHashMap<>();
                        tag.put("TagId", id);
                        tag.put("songs", new ArrayList<Long>());
                        user.tags.put(id, tag);
                    }
                    tag.putAll(f);
                    return reply(201, map("TagId", tag.get("TagId")));
                }
                break;
            case "setlistsong":
            case "tagsong":
                if (post) {
                    boolean setlist = res.equals("setlistsong");
                    Map<String, Object> owner = (setlist ? user.setlists : user.tags)
                            .get(jsonLong(raw, setlist ? "setlistid" : "tagid"));
                    if (owner == null)
                        return reply(404, map("Message", "No such " + (setlist ? "setlist" : "tag")));
                    List<Long> songs = new ArrayList<>();
                    for (long id : jsonLongs(raw, "songids"))
                        if (user.songs.containsKey(id))
                            songs.add(id);
                    owner.put("songs", songs);
                    return reply(201, map("songids", songs));
                }
                break;
            default:
                return reply(404, map("Message", "No such resource"));
        }
        return reply(405, map("Message", "The requested resource does not support http method '" + method + "'."));
    }

    private String[] token(Map<String, String> f) {
        User user = mUsers.get(String.valueOf(f.get("username")).toLowerCase(Locale.ROOT));
        if (!"password".equals(f.get("grant_type")) || user == null || !user.password.equals(f.get("password")))
            return reply(400, map("error", "invalid_grant", "error_description", "The user name or password is incorrect."));
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, new Object[]{user, System.currentTimeMillis() + EXPIRES_IN * 1000});
        return reply(200, map("access_token", token, "token_type", "bearer", "expires_in", EXPIRES_IN, "userName", user.name));
    }

    private String[] register(Map<String, String> f) {
        String name = f.get("userName"), password = f.get("password"), email = f.get("email");
        if (name == null || name.isEmpty() || password == null || password.isEmpty() || email == null || email.isEmpty())
            return reply(400, map("Message", "Email, user name and password are required"));
        if (!password.equals(f.get("confirmPassword")))
            return reply(400, map("Message", "The password and confirmation password do not match."));
        if (mUsers.containsKey(name.toLowerCase(Locale.ROOT)))
            return reply(400, map("Message", "Name " + name + " is already taken."));
        mUsers.put(name.toLowerCase(Locale.ROOT), new User(name, password, email));
        return reply(201, map("userName", name, "email", email));
    }

    private User userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        Object[] entry = mTokens.get(authorization.substring("Bearer ".length()).trim());
        if (entry == null || (Long) entry[1] < System.currentTimeMillis())
            return null;
        return (User) entry[0];
    }

    /** Finds the row of that name, or adds it. */
    private Map<String, Object> named(Map<Long, Map<String, Object>> table, String idKey, String name) {
        for (Map<String, Object> row : table.values())
            if (name.equalsIgnoreCase((String) row.get("Name")))
                return row;
        long id = mNextId++;
        Map<String, Object> row = map(idKey, id, "Name", name);
        table.put(id, row);
        return row;
    }

    private Map<String, Object> songJson(User user, Map<String, Object> s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : s.entrySet()) {
            String k = e.getKey();
            if (k.equals("GenreName") || k.equals("ArtistName"))
                continue;
            if (k.matches("SongId|SongType|Tempo|NoteValue|BeatValue|SongLength|Transpose"))
                out.put(k, longOr(String.valueOf(e.getValue()), 0));
            else if (k.equals("Deleted") || k.equals("Deprecated"))
                out.put(k, bool(e.getValue()));
            else
                out.put(k, e.getValue());
        }
        for (String k : new String[]{"SongType", "Tempo", "NoteValue", "BeatValue", "SongLength", "Transpose"})
            out.putIfAbsent(k, 0L);
        Object genre = s.get("GenreName"), artist = s.get("ArtistName");
        if (genre != null && !genre.toString().isEmpty())
            out.put("Genre", named(user.genres, "GenreId", genre.toString()));
        if (artist != null && !artist.toString().isEmpty())
            out.put("Artist", named(user.artists, "ArtistId", artist.toString()));
        return out;
    }

    // ---- small helpers: forms, JSON ----

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** "0"/"1" and "True"/"False" as the client sends them. */
    static boolean bool(Object v) {
        return v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1"));
    }

    static int intOr(String v, int or) {
        return (int) longOr(v, or);
    }

    static long longOr(String v, long or) {
        try {
            return Long.parseLong(v.trim());
        } catch (Exception e) {
            return or;
        }
    }

    /** Form or query pairs; empty pairs ("a=1&&b=2") are skipped. */
    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null)
            return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static long jsonLong(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
        if (!m.find())
            throw new IllegalArgumentException(key + " is required");
        return Long.parseLong(m.group(1));
    }

    static List<Long> jsonLongs(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (!m.find())
            throw new IllegalArgumentException(key + " is required");
        List<Long> out = new ArrayList<>();
        for (String v : m.group(1).split(","))
            if (!v.trim().isEmpty())
                out.add(Long.parseLong(v.trim().replace("\"", "")));
        return out;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String[] reply(int status, Object value) {
        return new String[]{String.valueOf(status), json(value)};
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() == null)
                    continue; // the client reads a JSON null as the text "null"
                if (!first)
                    b.append(',');
                first = false;
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    b.append(',');
                write(b, list.get(i));
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : String.valueOf(v).toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        }
    }
}
