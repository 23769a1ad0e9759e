/*
 * Holds one download record and turns it into ContentValues keyed by DownloadColumns names, for
 * writing as a row. The values are fixed at construction, and there are getters for every field
 * except downloadCount.
 */
package unnamed;

import android.content.ContentValues;

/**
 * download entry
 */
public class DownloadEntry {
    private long createTime;
    private long downloadCount;
    private long updateTime;
    private String title;
    private String url;
    private int size;
    private int state;
    private int type;

    /**
     * The argument order differs from the field order: downloadCount comes after size, not beside
     * the other long values, so callers must pass it in that position.
     */
    public DownloadEntry(long createTime, long updateTime, String title, String url,
                         int size, long downloadCount, int state, int type) {
        this.createTime = createTime;
        this.downloadCount = downloadCount;
        this.updateTime = updateTime;
        this.title = title;
        this.url = url;
        this.size = size;
        this.state = state;
        this.type = type;
    }

    /**
     * A new ContentValues holding all eight fields is built on each call; title and url are put as
     * they are, null included.
     */
    public ContentValues toContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(DownloadColumns.TITLE, title);
        cv.put(DownloadColumns.CREATE_TIME, createTime);
        cv.put(DownloadColumns.SIZE, size);
        cv.put(DownloadColumns.UPDATE_TIME, updateTime);
        cv.put(DownloadColumns.DOWNLOAD_COUNT, downloadCount);
        cv.put(DownloadColumns.URL, url);
        cv.put(DownloadColumns.STATE, state);
        cv.put(DownloadColumns.TYPE, type);
        return cv;
    }


    public long getCreateTime() {
        return createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }
}
