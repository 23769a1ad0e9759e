/*
 * Immutable pair of a numeric code and its text; both fields are final and are only read back
 * through the getters.
 */
package unnamed;

/**
 * An error code and its description, as request callbacks report it.
 */
public class ApiError {
    private final int errno;
    private final String desc;

    public ApiError(int errno, String desc) {
        this.errno = errno;
        this.desc = desc;
    }

    public int getErrno() {
        return errno;
    }

    public String getDesc() {
        return desc;
    }
}
