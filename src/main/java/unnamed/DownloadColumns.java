/*
 * String constants only; reads and writes that use these names agree on the stored keys, and
 * changing a value would no longer match entries written under the old one.
 */
package unnamed;

/**
 * Column names of a download entry, as DownloadEntry.toContentValues writes them.
 */
public class DownloadColumns {
    public static final String TITLE = "title";
    public static final String CREATE_TIME = "create_time";
    public static final String SIZE = "size";
    public static final String UPDATE_TIME = "update_time";
    public static final String DOWNLOAD_COUNT = "download_count";
    public static final String URL = "url";
    public static final String STATE = "state";
    public static final String TYPE = "type";
}
