package uk.dralarix.drmylesmunroe;

/**
 * Told when an item of an AudioCacheMap changes status.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
