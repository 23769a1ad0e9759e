/*
 * A Volley StringRequest whose form parameters are supplied after construction through setParams
 * rather than by overriding getParams in each caller.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class ParamStringRequest extends StringRequest {

    private Map mParams;

    public ParamStringRequest(int method, String url, Response.Listener listener,
                              Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setParams(Map params) {
        mParams = params;
    }

    @Override
    protected Map getParams() {
        // Volley reads these when it builds a request body, so setParams must be called before
        // such a request is sent; a null map throws instead of sending no parameters.
        if(mParams == null) {
            throw new IllegalArgumentException("mParams can't be NULL!");
        }
        return mParams;
    }

}
