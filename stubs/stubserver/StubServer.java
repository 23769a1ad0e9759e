/*
 * Stand-in for the album and wallpaper file server the app talks to: it answers the album lists and
 * the album count from stubs/data/albums.json and serves the wallpaper files from stubs/data/wp.
 * It listens on 127.0.0.1 only (port 18080 unless told otherwise); it needs only the JDK and org.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        try {
            stub.loadAlbums();
        } catch (JSONException e) {
            throw new IOException(e);
        }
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
            if (path.equals("/albums/popular") || path.equals("/albums/recent")
                    || path.equals("/albums/count")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply = new JSONObject();
                if (path.equals("/albums/count")) {
                    reply.put("count", loadAlbums().size());
                } else {
                    JSONObject body = readBody(exchange);
                    if (!body.has("page")) {
                        send(exchange, 400, "text/plain", "no page".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    String key = path.endsWith("popular") ? "download" : "updatetime";
                    reply.put("data", new JSONArray(page(sorted(loadAlbums(), key), body.getInt("page"))));
                }
                send(exchange, 200, "application/json; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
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
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<JSONObject> loadAlbums() throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, "albums.json").toPath());
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        List<JSONObject> albums = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject album = array.getJSONObject(i);
            String source = album.optString("source");
            if (source.startsWith("/")) {
                album.put("source", baseUrl + source);
            }
            albums.add(album);
        }
        return albums;
    }

    private static List<JSONObject> sorted(List<JSONObject> albums, final String key) {
        Collections.sort(albums, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(key), a.optLong(key));
            }
        });
        return albums;
    }

    private static List<JSONObject> page(List<JSONObject> albums, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= albums.size()) {
            return Collections.emptyList();
        }
        return albums.subList(from, Math.min(from + PAGE_SIZE, albums.size()));
    }

    /**
     * The JSON object sent form-encoded in the field "data"; empty when there is none.
     */
    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String form = scanner.hasNext() ? scanner.next() : "";
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("data")) {
                return new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return new JSONObject();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
