package unnamed;

/**
 * Holds the success and error listeners that requests such as AlbumListRequest receive in their
 * constructors.
 */
public class Callbacks {

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface SuccessListener {
        /**
         * Called when a response is received.
         */
        void onSuccess(Object result);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Callback method that an error has been occurred with the
         * provided error code and optional user-readable message.
         */
        void onError(String action, ApiError error);
    }

}
