package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI. Every method locks the map, as the loader,
 * saver and updater use maps on their worker threads. Past its capacity the oldest entry is
 * dropped and its file deleted, which removalListener hears of.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private static String directory = "";

    volatile DeleteCallback removalListener;
    volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final Map<String, String> tempPaths = new HashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /** Sets the directory of the cached files, under the app's private files. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** The entry for uri, created when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            if (items.size() > capacity) {
                Iterator<CacheItem> eldest = items.values().iterator();
                CacheItem dropped = eldest.next();
                eldest.remove();
                File file = new File(dropped.path);
                if (dropped.path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (removalListener != null) {
                        removalListener.onDelete(dropped.key, dropped.path, deleted);
                    }
                }
            }
        }
        return item;
    }

    private static void copy(CacheItem from, CacheItem to) {
        to.path = from.path;
        to.keep = from.keep;
        to.status = from.status;
        to.size = from.size;
    }

    /** Copies the entries of other into this map; other's entry wins on a shared key. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> entries = new ArrayList<>();
        synchronized (other) {
            for (CacheItem entry : other.items.values()) {
                CacheItem copy = new CacheItem(entry.key);
                copy(entry, copy);
                entries.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem entry : entries) {
                copy(entry, item(entry.key));
            }
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            return CacheItem.empty();
        }
        CacheItem copy = new CacheItem(item.key);
        copy(item, copy);
        return copy;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    /** statusListener hears of the change when the status differs from the old one. */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setSizeStatus(String uri, int size, CacheItem.Status status) {
        item(uri).size = size;
        setStatus(uri, status);
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public synchronized void setFlag(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.keep;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    public synchronized String getTempPath(String uri) {
        String path = tempPaths.get(uri);
        return path == null ? "" : path;
    }

    /**
     * A path in getDirectory() named after the URI's last segment that no file and no entry
     * uses yet. The file itself is not created.
     */
    public synchronized String allocateTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath()); n++) {
            file = new File(directory, n + "_" + name);
        }
        tempPaths.put(uri, file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return tempPaths.containsValue(path);
    }

    /** Writes the entries for readFrom. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeBoolean(item.keep);
            out.writeUTF(item.status.name());
            out.writeInt(item.size);
        }
    }

    /** Adds the entries written by writeTo. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.keep = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.size = in.readInt();
        }
    }
}
