/*
 * Builds and sends one form POST each time start is called. Subclasses set up state in prepare,
 * write JSON fields in addParams, and turn the parsed reply into the result object in parseResult.
 * The JSON body travels as the single form field data through ParamStringRequest on one Volley
 * queue that every request in the process shares. Both failure paths, a body or reply that is not
 * JSON and a transport error, end at the same error listener with the URL; the success listener
 * gets only what parseResult returns.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to the album server. The JSON body that addParams builds is sent form-encoded in the
 * field "data"; the JSON reply goes through parseResult to the success listener.
 */
public abstract class BaseRequest {
    /**
     * Code reported when the reply (or the body) is not JSON.
     */
    private static final int ERROR_BAD_JSON = 1001;

    /**
     * Created on first use by getRequestQueue and shared by every instance; the class lock guards
     * its creation.
     */
    private static RequestQueue requestQueue;

    private Context context;
    private String url;
    /**
     * The page asked for, from 1.
     */
    protected int page = 1;
    private Callbacks.SuccessListener successListener;
    private Callbacks.ErrorListener errorListener;

    public BaseRequest(Context context, String url,
                       Callbacks.SuccessListener successListener,
                       Callbacks.ErrorListener errorListener) {
        this.context = context;
        this.url = url;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    protected abstract void prepare();

    protected abstract void addParams(JSONObject body) throws JSONException;

    protected abstract Object parseResult(JSONObject jsonObject);

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Sends the request; the listeners are called on the main thread.
     */
    public void start() {
        // Runs before the body is built, so any state prepare sets is visible to addParams.
        prepare();
        JSONObject body = new JSONObject();
        try {
            addParams(body);
        } catch (JSONException e) {
            // A body that can't be built never reaches the network; the error listener gets
            // ERROR_BAD_JSON and the request stops here.
            errorListener.onError(url, VolleyErrors.makeError(ERROR_BAD_JSON, e.getMessage()));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", body.toString());

        ParamStringRequest request = new ParamStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        try {
                            // A reply that is not a JSON object is reported like a bad body, and
                            // parseResult is never called for it.
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            errorListener.onError(url,
                                    VolleyErrors.makeError(ERROR_BAD_JSON, e.getMessage()));
                            return;
                        }
                        successListener.onSuccess(parseResult(json));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP failures are turned into the listener's error form by
                        // VolleyErrors.toErrorResult, which also takes the context.
                        errorListener.onError(url, VolleyErrors.toErrorResult(context, error));
                    }
                });
        request.setParams(params);
        // Every page is a POST to the same URL, which Volley's cache would not tell apart.
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is kept rather than the caller's, so the long-lived queue
            // holds no activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The album server's base URL, the one line of the asset server.cfg; null when it is missing.
     */
    public static String getServerUrl(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("server.cfg"), "UTF-8"));
            String line = reader.readLine();
            // Only the first line is read and trimmed; an empty asset gives null, not an empty
            // string.
            return line == null ? null : line.trim();
        } catch (IOException e) {
            // A missing or unreadable asset is reported as null instead of being thrown.
            return null;
        } finally {
            // Close errors are swallowed so they can't replace the value already being returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
