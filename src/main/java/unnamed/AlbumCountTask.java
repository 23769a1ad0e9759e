/*
 * The constructor appends /albums/count to the server URL for the BaseRequest to call. prepare and
 * addParams are deliberately empty, so the request carries nothing extra. parseResult turns the
 * reply into the single Integer the success listener receives.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the album server how many albums it has and answers the "count" field as an Integer.
 */
public class AlbumCountTask extends BaseRequest {
    public AlbumCountTask(Context context,
                          Callbacks.SuccessListener successListener,
                          Callbacks.ErrorListener errorListener) {
        super(context, getServerUrl(context) + "/albums/count", successListener, errorListener);
    }

    @Override
    protected void prepare() {}

    @Override
    protected void addParams(JSONObject body) {}

    @Override
    protected Object parseResult(JSONObject jsonObject) {
        // optInt gives 0 when "count" is missing or not a number, so such a reply reads as zero
        // albums rather than an error.
        return Integer.valueOf(jsonObject.optInt("count"));
    }
}
