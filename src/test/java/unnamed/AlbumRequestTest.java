/*
 * Tests AlbumListRequest under Robolectric. parseAlbums is fed hand-built JSON objects directly,
 * while start() is run against a throwaway local HttpServer whose bad replies must reach the error
 * listener. errorOf builds one request whose two listeners both write into a one-slot array, then
 * waits on Host.runUntil until that slot is filled, so each call returns only after the request
 * has answered one way or the other.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrevel.superpage.Host;
import com.talrevel.superpage.model.Album;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumRequestTest {
    @Test
    public void parseAlbumsSkipsNonObjectsAndMissingDataIsEmpty() throws Exception {
        // start() is never called in this test, so the URL and both listeners can be left empty.
        AlbumListRequest request = new AlbumListRequest(RuntimeEnvironment.getApplication(), "", null, null);
        // Of the four data entries only the object is an album: 5, "x" and null are not JSON
        // objects, so the parsed list is expected to hold exactly one element.
        ArrayList albums = request.parseAlbums(new JSONObject("{\"data\":[5,\"x\",{\"id\":3,\"name\":\"A\","
                + "\"packagename\":\"p\",\"download\":1500,\"updatetime\":1500000000},null]}"));
        assertEquals(1, albums.size());
        Album album = (Album) albums.get(0);
        assertEquals(3, album.id);
        assertEquals("p", album.packageName);
        // download 1500 is expected to display as "1.5K", and updatetime 1500000000 (seconds) is
        // expected to be formatted as 1500000000000 milliseconds.
        assertEquals("1.5K", album.downloads);
        assertEquals(FormatUtils.formatDate(1500000000000L), album.updateTime);
        // A reply with no data key, or with a data value that is not an array, gives an empty list
        // rather than an exception.
        assertEquals(0, request.parseAlbums(new JSONObject("{}")).size());
        assertEquals(0, request.parseAlbums(new JSONObject("{\"data\":\"none\"}")).size());
    }

    /**
     * A reply that is not JSON is a makeError (1001); an HTTP failure a VolleyErrors code (2002).
     */
    @Test
    public void badRepliesReachTheErrorListener() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress()
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "not json".getBytes("UTF-8");
                // Every path gets the same non-JSON body, but only /text gets status 200 and any
                // other path gets 500, so /text exercises the parse failure and /fail the HTTP
                // failure.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/text") ? 200 : 500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(1001, errorOf(base + "/text").getErrno());
            assertEquals(2002, errorOf(base + "/fail").getErrno());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    private static ApiError errorOf(final String url) throws Exception {
        // A one-element array, because the anonymous listeners can only capture final locals;
        // whichever listener fires stores its argument in this slot.
        final Object[] got = new Object[1];
        new AlbumListRequest(RuntimeEnvironment.getApplication(), url, new Callbacks.SuccessListener() {
            @Override
            public void onSuccess(Object result) {
                got[0] = result;
            }
        }, new Callbacks.ErrorListener() {
            @Override
            public void onError(String action, ApiError error) {
                // The error listener is expected to receive the request URL as its action.
                assertEquals(url, action);
                got[0] = error;
            }
        }).start();
        // assertTrue fails the test if runUntil returns false, instead of going on to read an
        // empty slot.
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got[0] != null;
            }
        }));
        // If the success listener fired instead, this cast throws ClassCastException and the test
        // fails.
        return (ApiError) got[0];
    }
}
