/*
 * Stand-in for the album and wallpaper file server the app talks to: it answers the album lists and
 * the album count from stubs/data/albums.json and serves the wallpaper files from stubs/data/wp.
 * It listens on 127.0.0.1 only (port 18080 unless told otherwise) and uses nothing but the JDK.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /albums/popular and /albums/recent: form field "data" = {"page":N} (from 1), answers
 * {"data":[album, ...]} with PAGE_SIZE albums a page, popular by "download" and recent by
 * "updatetime" (seconds), both highest first; a page past the end is empty.
 * POST /albums/count: answers {"count":N}, the number of albums in the data file.
 * GET /wp/<id> and /wp/<id>_<w>x.webp: the image wp/<id>.png of the data dir.
 * The data file is read on each request, so an album added to it shows at once. An album
 * "source" that starts with "/" is answered as a URL on this server.
 */
public class StubServer implements HttpHandler {
    public static final int DEFAULT_PORT = 18080;
    static final int PAGE_SIZE = 10;

    private static final Pattern WALLPAPER = Pattern.compile("/wp/([A-Za-z0-9_-]+?)(_\\d+x\\.webp)?");

    private final HttpServer server;
    private final File dataDir;
    private final String baseUrl;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this);
    }

    /**
     * Reads the data file once (so a broken one fails here) and starts serving.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer stub = new StubServer(port, dataDir);
        stub.loadAlbums();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments: [port] [data dir]; defaults 18080 and stubs/data.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer stub = start(port, dir);
        System.out.println("StubServer on " + stub.baseUrl + " serving " + dir.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher wp = WALLPAPER.matcher(path);
            if (path.equals("/albums/popular") || path.equals("/albums/recent")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Object page = readBody(exchange).get("page");
                if (!(page instanceof Long)) {
                    send(exchange, 400, "text/plain", "no page".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String key = path.endsWith("popular") ? "download" : "updatetime";
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("data", page(sorted(loadAlbums(), key), ((Long) page).intValue()));
                sendJson(exchange, reply);
            } else if (path.equals("/albums/count")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("count", loadAlbums().size());
                sendJson(exchange, reply);
            } else if (wp.matches() && method.equals("GET")) {
                File file = new File(new File(dataDir, "wp"), wp.group(1) + ".png");
                if (file.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadAlbums() throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, "albums.json").toPath());
        List<Map<String, Object>> albums = (List<Map<String, Object>>) Json.parse(
                new String(bytes, StandardCharsets.UTF_8));
        for (Map<String, Object> album : albums) {
            Object source = album.get("source");
            if (source instanceof String && ((String) source).startsWith("/")) {
                album.put("source", baseUrl + source);
            }
        }
        return albums;
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> albums, final String key) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(albums);
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(number(b.get(key)), number(a.get(key)));
            }
        });
        return list;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> albums, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= albums.size()) {
            return Collections.emptyList();
        }
        return albums.subList(from, Math.min(from + PAGE_SIZE, albums.size()));
    }

    /**
     * The JSON object sent form-encoded in the field "data"; empty when there is none.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        for (String pair : new String(out.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("data")) {
                Object data = Json.parse(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                if (data instanceof Map) {
                    return (Map<String, Object>) data;
                }
            }
        }
        return Collections.emptyMap();
    }

    private static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Just enough JSON for the data file and the request body: objects become LinkedHashMaps,
     * arrays ArrayLists, whole numbers Longs and other numbers Doubles.
     */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    if (!peek('"')) {
                        throw error();
                    }
                    String key = string();
                    skipSpace();
                    if (!peek(':')) {
                        throw error();
                    }
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                if (!peek('}')) {
                    throw error();
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                if (!peek(']')) {
                    throw error();
                }
                return list;
            } else if (c == '"') {
                pos++;
                return string();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        /**
         * Reads a string whose opening quote has been consumed.
         */
        private String string() {
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c != '\\') {
                    sb.append(c);
                } else if (pos < text.length()) {
                    char e = text.charAt(pos++);
                    if (e == 'u' && pos + 4 <= text.length()) {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    } else {
                        int i = "bfnrt".indexOf(e);
                        sb.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : e);
                    }
                }
            }
            throw error();
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + pos);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sep);
                    write(sb, String.valueOf(entry.getKey()));
                    sb.append(':');
                    write(sb, entry.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object item : (List<?>) value) {
                    sb.append(sep);
                    write(sb, item);
                    sep = ",";
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
