package uk.dralarix.drmylesmunroe;

/**
 * One entry of an AudioCacheMap: the URI it is kept under, the cached file and its state.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public String path = "";
    /** True while the file at path is a cached copy of key. */
    public boolean keep;
    public Status status = Status.NONE;
    public int size;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
