/*
 * Builds a paged album-list request on top of BaseRequest. It writes the page number into the JSON
 * request body and turns the response's data array into a list of Album objects, with parseResult
 * handing parsing to parseAlbums.
 */
package unnamed;

import android.content.Context;

import com.talrevel.superpage.model.Album;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListRequest extends BaseRequest {
    public AlbumListRequest(Context context, String url,
                            Callbacks.SuccessListener successListener,
                            Callbacks.ErrorListener errorListener) {
        super(context, url, successListener, errorListener);
    }

    @Override
    protected void prepare() {}

    @Override
    protected void addParams(JSONObject body) throws JSONException {
        // page is not declared in this class, so the value written is whatever the inherited state
        // holds when the body is built.
        body.put("page", page);
    }

    protected ArrayList parseAlbums(JSONObject response) {
        ArrayList<Album> albums = new ArrayList<Album>();

        // optJSONArray gives null when data is absent or is not an array, so the method returns an
        // empty list instead of throwing.
        JSONArray itemsArr = response.optJSONArray("data");
        if(itemsArr != null) {
            final int len = itemsArr.length();
            JSONObject json = null;
            Album album = null;
            for(int i = 0; i < len; i++) {
                json = itemsArr.optJSONObject(i);
                // Entries that are not JSON objects, such as nulls or plain numbers, are skipped
                // without stopping the loop.
                if(json == null) {
                    continue;
                }
                album = new Album();
                // The opt getters fill defaults for missing keys: 0 for id and the long fields, an
                // empty string for the text fields.
                album.id = json.optInt("id");
                album.name = json.optString("name");
                album.source = json.optString("source");
                album.packageName = json.optString("packagename");
                album.size = json.optString("size");
                album.downloads = FormatUtils.formatCount(json.optLong("download"));
                // updatetime is multiplied by 1000 before formatting, so 1500000000 becomes
                // 1500000000000, and a missing key passes 0.
                album.updateTime = FormatUtils.formatDate(json.optLong("updatetime") * 1000);
                albums.add(album);
            }
        }
        return albums;
    }

    @Override
    protected Object parseResult(JSONObject jsonObject) {
        return parseAlbums(jsonObject);
    }
}
