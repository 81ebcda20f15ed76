/*
 * DropboxServer: a small working replacement of Dropbox's API (api.dropboxapi.com and
 * content.dropboxapi.com, which can't be reached from here), over a local folder that stands for
 * the Dropbox root. It answers the calls the app's Dropbox SDK client makes:
 * files/list_folder and list_folder/continue (paged by cursor), files/get_metadata, files/download
 * (optionally at a rev; the Dropbox-API-Result header carries the metadata) and files/upload (add or
 * overwrite). Paths are matched case-insensitively, as Dropbox does; a file's rev is derived from its
 * content. Every call needs an "Authorization: Bearer <token>" header: a server started with a token
 * takes only that one, one started without takes any non-empty token. Dropbox sign-in is not
 * replaced: the app gets its token through the SDK's Auth, or from its stored setting.
 *
 * The app is pointed at it by the default-preferences setting "dropbox_server_url" (unset by
 * default), read by DropboxClientFactory. Tests start it in process: DropboxServer.start(folder,
 * token, port) (port 0 = a free loopback port); baseUrl() is the setting's value. On its own (JDK 17,
 * no other jar):
 *     java stubs/dropboxserver/dropboxserver/DropboxServer.java <folder> [port] [token]
 */
package dropboxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxServer {

    private final File root;
    private final String token;
    private final int pageSize;
    private HttpServer server;

    public DropboxServer(File root, String token, int pageSize) {
        this.root = root;
        this.token = token;
        this.pageSize = pageSize;
    }

    public static DropboxServer start(File root, String token, int port) throws IOException {
        return start(root, token, port, 500);
    }

    public static DropboxServer start(File root, String token, int port, int pageSize) throws IOException {
        DropboxServer s = new DropboxServer(root, token, pageSize);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        DropboxServer s = start(folder, args.length > 2 ? args[2] : null, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Dropbox stand-in over " + folder.getAbsolutePath() + " at " + s.baseUrl());
    }

    // ---- requests

    private static class ApiError extends Exception {
        final int status;
        final String json;

        ApiError(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    private static ApiError notFound(String tag) {
        return new ApiError(409, "{\"error_summary\":\"" + tag + "/not_found/\",\"error\":{\".tag\":\"" + tag
                + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            // With no token configured, this stub accepts any non-empty bearer token, whereas
            // Dropbox rejects tokens it did not issue.
            if (given.isEmpty() || (token != null && !token.equals(given)))
                throw new ApiError(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/2/files/list_folder":
                    // Only "path" is read: options such as recursive are ignored in this stub,
                    // while Dropbox honours them.
                    reply(ex, 200, listFolder(parse(new String(body, StandardCharsets.UTF_8)).get("path"), 0));
                    break;
                case "/2/files/list_folder/continue": {
                    String cursor = parse(new String(body, StandardCharsets.UTF_8)).get("cursor");
                    String[] parts;
                    try {
                        parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", -1);
                    } catch (RuntimeException e) {
                        throw new ApiError(409, "{\"error_summary\":\"reset/\",\"error\":{\".tag\":\"reset\"}}");
                    }
                    reply(ex, 200, listFolder(parts[0], Integer.parseInt(parts[1])));
                    break;
                }
                case "/2/files/get_metadata": {
                    File f = resolve(parse(new String(body, StandardCharsets.UTF_8)).get("path"));
                    if (f == null || f.equals(root)) throw notFound("path");
                    reply(ex, 200, metadata(f));
                    break;
                }
                case "/2/files/download":
                    download(ex);
                    break;
                case "/2/files/upload":
                    reply(ex, 200, upload(ex, body));
                    break;
                default:
                    reply(ex, 400, "Unknown API function: " + path);
            }
        } catch (ApiError e) {
            reply(ex, e.status, e.json);
        } catch (RuntimeException e) {
            reply(ex, 400, "Error in call: " + e);
        }
    }

    private String listFolder(String path, int offset) throws IOException, ApiError {
        File dir = resolve(path);
        if (dir == null) throw notFound("path");
        if (!dir.isDirectory())
            throw new ApiError(409, "{\"error_summary\":\"path/not_folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_folder\"}}}");
        File[] children = dir.listFiles();
        if (children == null) children = new File[0];
        Arrays.sort(children);
        StringBuilder sb = new StringBuilder("{\"entries\":[");
        int end = Math.min(children.length, offset + pageSize);
        for (int i = offset; i < end; i++) {
            if (i > offset) sb.append(',');
            sb.append(metadata(children[i]));
        }
        // The cursor records only the path and the next offset. Calling continue after the last
        // page gives no entries even if the folder changed, unlike Dropbox, where a cursor later
        // reports changes.
        String cursor = Base64.getUrlEncoder().encodeToString((path + "\n" + end).getBytes(StandardCharsets.UTF_8));
        return sb.append("],\"cursor\":").append(quote(cursor)).append(",\"has_more\":")
                .append(end < children.length).append('}').toString();
    }

    private void download(HttpExchange ex) throws IOException, ApiError {
        Map<String, String> arg = parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        File f = resolve(arg.get("path"));
        if (f == null || !f.isFile()) throw notFound("path");
        byte[] content = Files.readAllBytes(f.toPath());
        String rev = arg.get("rev");
        // Only the current content can be fetched: any rev other than the one derived from the
        // present bytes gives not_found here, whereas Dropbox serves earlier revisions.
        if (rev != null && !rev.equals(rev(content))) throw notFound("path");
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    private String upload(HttpExchange ex, byte[] body) throws IOException, ApiError {
        Map<String, String> arg = parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        String path = arg.get("path");
        if (path == null || !path.startsWith("/") || path.endsWith("/")) throw notFound("path");
        File parent = resolve(path.substring(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (parent == null) {
            parent = new File(root, path.substring(1, path.lastIndexOf('/') + 1));
            parent.mkdirs();
        }
        File target = resolve(path);
        if (target == null) target = new File(parent, name);
        // Only mode "overwrite" replaces an existing file. An update with a matching rev is
        // rejected as a conflict here, whereas Dropbox accepts it.
        if (target.isDirectory() || (target.exists() && !"overwrite".equals(arg.get("mode"))))
            throw new ApiError(409, "{\"error_summary\":\"path/conflict/file/\",\"error\":{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},\"upload_session_id\":\"\"}}");
        Files.write(target.toPath(), body);
        return metadata(target);
    }

    // ---- the folder

    /** "" is the root; other paths start with "/" and match names without regard to case. */
    private File resolve(String path) {
        if (path == null) return null;
        if (path.isEmpty() || path.equals("/")) return root;
        if (!path.startsWith("/")) return null;
        File f = root;
        for (String part : path.substring(1).split("/")) {
            File match = null;
            File[] children = f.listFiles();
            if (children != null)
                for (File c : children)
                    if (c.getName().equalsIgnoreCase(part)) match = c;
            if (match == null) return null;
            f = match;
        }
        return f;
    }

    private String display(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    private String metadata(File f) throws IOException {
        String display = display(f);
        // The id is derived from the lower-case path, so a moved or renamed file gets a new id,
        // unlike Dropbox, whose ids stay with the file.
        String id = "id:" + hex(digest(display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 22);
        StringBuilder sb = new StringBuilder("{\".tag\":").append(quote(f.isDirectory() ? "folder" : "file"))
                .append(",\"name\":").append(quote(f.getName()))
                .append(",\"path_lower\":").append(quote(display.toLowerCase(Locale.ROOT)))
                .append(",\"path_display\":").append(quote(display))
                .append(",\"id\":").append(quote(id));
        if (f.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = iso.format(new Date(f.lastModified()));
            sb.append(",\"client_modified\":").append(quote(modified))
                    .append(",\"server_modified\":").append(quote(modified))
                    .append(",\"rev\":").append(quote(rev(Files.readAllBytes(f.toPath()))))
                    .append(",\"size\":").append(f.length());
        }
        return sb.append('}').toString();
    }

    /**
     * The rev is taken from the content, so identical content always gives the same rev, unlike
     * Dropbox, where each revision gets its own.
     */
    private static String rev(byte[] content) {
        return hex(digest(content)).substring(0, 15);
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- JSON (the requests are flat objects)

    /** Reads the string, number and boolean members of a flat JSON object. */
    static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            skip(json, pos);
            if (pos[0] >= json.length() || json.charAt(pos[0]) != '"') return map;
            String key = string(json, pos);
            skip(json, pos);
            pos[0]++; // ':'
            skip(json, pos);
            String value;
            if (json.charAt(pos[0]) == '"') {
                value = string(json, pos);
            } else {
                int start = pos[0];
                while (pos[0] < json.length() && ",}".indexOf(json.charAt(pos[0])) < 0) pos[0]++;
                value = json.substring(start, pos[0]).trim();
            }
            map.put(key, value);
            skip(json, pos);
            if (pos[0] < json.length() && json.charAt(pos[0]) == ',') pos[0]++;
        }
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static String string(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        while (s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\') {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    /** Non-ASCII is escaped, so the JSON is also fit for the Dropbox-API-Result header. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
