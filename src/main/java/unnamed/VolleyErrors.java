/*
 * Turns Volley errors into ApiError codes with empty descriptions: 2001 for timeouts, 2002 for
 * server or authentication failures, 2003 for connection or network errors and 2004 for anything
 * else. makeError wraps a given code and text without mapping.
 */
package unnamed;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrors {
    public static ApiError makeError(int errno, String desc) {
        return new ApiError(errno, desc);
    }

    public static ApiError toErrorResult(Context context, VolleyError error) {
        // The checks run in this order, so an error matching more than one group takes the first
        // code that applies.
        if(error instanceof TimeoutError) {
            return new ApiError(2001, "");
        } else if(isServerError(error)) {
            return new ApiError(2002, "");
        } else if(isNetworkError(error)) {
            return new ApiError(2003, "");
        }
        // A null error matches none of the instanceof checks and also ends up here with 2004.
        return new ApiError(2004, "");
    }

    private static boolean isNetworkError(VolleyError error) {
        return (error instanceof NoConnectionError)
                || (error instanceof NetworkError);
    }

    private static boolean isServerError(VolleyError error) {
        return (error instanceof ServerError)
                || (error instanceof AuthFailureError);
    }
}
