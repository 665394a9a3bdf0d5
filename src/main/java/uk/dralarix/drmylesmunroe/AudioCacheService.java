/*
 * Keeps an in-memory AudioCacheMap for one named cache file and coordinates the worker services
 * around it: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for persisting and
 * reading maps, and AudioCacheUpdater for downloads that finish after the current file has
 * changed. Requests arrive as start commands or as calls on the bound service; results return as
 * local broadcasts to four inner receivers, which update the map and rebroadcast
 * AudioCache.broadcast.* events through the same LocalBroadcastManager. A static registry maps
 * file names to maps, so a map outlives any one service instance. The string fields savingFile,
 * loadingFile and queuedFile allow one tracked save and one tracked load at a time, and
 * activeDownloads keeps the service in the foreground until the last tracked download ends, at
 * which point unsaved changes are saved. onCreate must run before any broadcast is sent, because
 * it creates the broadcaster and registers the receivers.
 */
package uk.dralarix.drmylesmunroe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheListener {
        /**
         * Assigned in onCreate, and every broadcast helper and receiver registration goes through
         * it, so none of them may run before onCreate.
         */
        LocalBroadcastManager broadcaster;

        /**
         * Static, so it is shared by every instance in the process. It stays null until the first
         * registerCache call, and until then getCache returns null for any name.
         */
        private static Map<String, AudioCacheMap> cacheMaps;

        /**
         * Capacity given to every AudioCacheMap this service builds: the field initializer, the
         * rebuild in onCreate and a fresh map in switchFile.
         */
        static int defaultCacheSize() {
            return 1024;
        }


        /**
         * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra.
         * Merge mode comes from loadAndMerge and folds another file's map into the current one.
         * Normal mode completes a load of currentFile started by startLoader or switchFile.
         */
        public class AudioCacheLoaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // An event without a file name is ignored in both modes.
                    if (file != null && file.length() > 0) {
                        // Merge mode: if the loaded map can be found, it is adopted and its source
                        // file is deleted and marked as not found, so that loadAndMerge skips that
                        // name from then on.
                        if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                            // Merge the loaded map into the current one, then delete its file
                            boolean merged = false;
                            // A file equal to currentFile is not merged. The loaded map is looked
                            // up by name in the static registry; if nothing is registered under
                            // that name, nothing happens and no LOADED broadcast is sent.
                            if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                                AudioCacheMap cache = getCache(file);
                                if (cache != null) {
                                    if (cache != null) {
                                        // Rebinds the listeners so that deletions and status
                                        // changes in the adopted map reach this service.
                                        cache.removalListener = removalListener;
                                        cache.statusListener = statusListener;
                                        // The current map is passed to merge on the loaded map,
                                        // which then replaces it. The merge is skipped when both
                                        // are the same object or when there is no current map.
                                        if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                            cache.merge(AudioCacheService.this.cache);
                                        }
                                        AudioCacheService.this.cache = cache;
                                        // The adopted map is registered under currentFile rather
                                        // than under the merged file's name, so it replaces the
                                        // current file's registry entry.
                                        registerCache(currentFile, AudioCacheService.this.cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs asynchronously, and its
                                    // result is ignored.
                                    File deleteFile = getFileStreamPath(file);
                                    String path = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });
                                        deleteTask.execute(new String[] {path});
                                    }
                                    // Writes a persistent SharedPreferences flag, checked by
                                    // isMarkedNotFound in loadAndMerge.
                                    markNotFound(AudioCacheService.this, file);
                                    if (file != null && file.length() > 0 && cacheMaps != null) {
                                        // Drops the merged file's registry entry; the map itself
                                        // lives on under currentFile.
                                        cacheMaps.remove(file);
                                    }
                                    merged = true;
                                }
                            }
                            if (merged) {
                                // A merge counts as a change, so hasUnsavedChanges becomes true.
                                // For example, with lastSaveTime 1000 and a merge at 2000, the
                                // next saveIfChanged starts a save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                        else if (file.equals(currentFile)) {
                            // Normal mode is only honoured while the file is still currentFile; a
                            // result for a file that has since been switched away from is dropped,
                            // and loadingFile stays set. The true argument makes switchFile merge
                            // the in-memory map into the registered one.
                            switchFile(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // The merged result is newer than anything saved, so it is marked as a
                            // change to be persisted later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // loadingFile is cleared last; once it is cleared, startLoader accepts
                            // this name again.
                            loadingFile = "";
                        }
                    }
                }
                else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // Only the load that is being tracked is reported; a cancel for any other name
                    // is ignored.
                    if (file != null && file.equals(loadingFile)) {
                        broadcastCancelled(file);
                        loadingFile = "";
                    }
                }
                else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // In merge mode a missing file is only marked, with no broadcast, so
                    // loadAndMerge will not ask for it again. In normal mode the tracked load
                    // reports a generic error.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, file);
                    }
                    else if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // Merge-mode errors are dropped without marking the file, so a later
                    // loadAndMerge may retry that name.
                    if (! intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        if (file != null && file.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }


        /**
         * Handles AudioCacheSaver results. Each of the three outcomes acts only when the name
         * matches savingFile; it then clears the save slot and starts any load kept in queuedFile.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    if (file != null && file.equals(savingFile)) {
                        // Uses the start time, not the time of the confirmation. For example: save
                        // starts at 5000, a change comes at 5200, SAVED arrives at 5400.
                        // lastSaveTime becomes 5000, which is still below 5200, so the change is
                        // saved next time.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(file);
                        savingFile = "";
                        // startLoader clears queuedFile itself when it accepts the name; the
                        // assignment after it also covers the case where startLoader skips the
                        // name because it equals loadingFile.
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
                else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // A cancelled save leaves lastSaveTime untouched, so pending changes still
                    // count as unsaved.
                    if (file != null && file.equals(savingFile)) {
                        broadcastCancelled(file);
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
                else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                    // A failed save likewise leaves lastSaveTime unchanged, so saveIfChanged will
                    // try again.
                    if (file != null && file.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }


        /**
         * Handles FileDownloader events. AUDIO_CACHE_FILENAME carries the cache file that was
         * current when download was called. An event is applied to this.cache when that file is
         * still current, or when the current map already holds the URI.
         */
        public class FileDownloaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
                // A null or mismatched file name makes the event non-current, which sends
                // DOWNLOADED results to AudioCacheUpdater further down.
                boolean current = (fileName != null && fileName.equals(currentFile));
                if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        // cache is non-null here because onDestroy unregisters this receiver
                        // before it clears the field.
                        if (current || cache.hasItem(fromUri)) {
                            final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                            // Recording the URI as pending means that its later DOWNLOADED,
                            // CANCELLED or ERROR event decrements activeDownloads.
                            addPending(fromUri);
                            broadcastDownloading(fromUri, toPath);
                        }
                    }
                }
                if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (current || cache.hasItem(fromUri)) {
                            String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                            // The flag is set when a download completes and cleared again by
                            // deleteCachedFile.
                            cache.setFlag(fromUri, true);
                            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                            // The autoplay PendingIntent is fired once the file is in place; if it
                            // was already cancelled, it is skipped without error.
                            if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                                PendingIntent onSuccess = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                                if (onSuccess != null) {
                                    try {
                                        onSuccess.send();
                                    }
                                    catch (PendingIntent.CanceledException ex) {
                                        // ignore a cancelled autoplay intent
                                    }
                                }
                            }
                            // Must be computed before the URI is removed from pendingDownloads;
                            // after the removal, isPending would always return false.
                            boolean requiresUpdate = current || isPending(fromUri);
                            // The set is reset to null rather than left empty, so isPending
                            // short-circuits and addPending builds a new one on demand.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            // When the count reaches zero, unsaved changes are saved and the
                            // foreground notification is removed. Clamping at 0 stops extra finish
                            // events from driving the count below zero.
                            if (requiresUpdate) {
                                activeDownloads -= 1;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // This check sits outside the hasItem test, so a download for another file
                        // is handed to AudioCacheUpdater even when the current map also holds the
                        // URI.
                        if (!current) {
                            final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                            // The updater is started only when the file name, the URI and the path
                            // are all non-empty.
                            if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copying all original extras lets AUTOPLAY and
                                    // AUTOPLAY_INTENT travel with the updater request; the
                                    // AudioCacheUpdaterReceiver reads those same keys.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", fileName);
                                updaterIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
                else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (current || cache.hasItem(fromUri)) {
                            long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                            String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                            // The label is the last path segment. For example,
                            // "/data/files/talk.mp3" gives "talk.mp3". A backslash is tried only
                            // when the path has no '/'. A path with neither separator is used
                            // whole.
                            String label = "";
                            if (toPath != null) {
                                label = toPath;
                                int slash = label.lastIndexOf('/');
                                if (slash < 0) {
                                    slash = label.lastIndexOf('\\');
                                }
                                if (slash >= 0) {
                                    label = label.substring(slash + 1);
                                }
                            }
                            // Updates the shared builder, so this text and this progress stay on
                            // it until something sets them again; download resets the text to "".
                            Notification notification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                            // Uses the same id as startForeground, so the foreground notification
                            // is updated in place rather than a second one being added.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
                else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (current || cache.hasItem(fromUri)) {
                            // A cancelled download takes the same pending-set and counter path as
                            // a completed one, but sends no broadcast of its own; the status
                            // change is the only signal.
                            cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                            boolean requiresUpdate = current || isPending(fromUri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (requiresUpdate) {
                                activeDownloads -= 1;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
                else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (current || cache.hasItem(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.Status.ERROR);
                            final String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                            // A non-empty downloader message is passed on in the FILE extra of the
                            // cache ERROR broadcast; without one, broadcastError sends an empty
                            // FILE.
                            if (message != null && message.length() > 0) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.example.audioapp.extra.FILE", message);
                                broadcaster.sendBroadcast(errorIntent);
                            }
                            else {
                                broadcastError();
                            }

                            // As in DOWNLOADED, this check must come before the removal from
                            // pendingDownloads.
                            boolean requiresUpdate = current || isPending(fromUri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (requiresUpdate) {
                                activeDownloads -= 1;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Incremented once per download handed to FileDownloader, and decremented by finish events
         * for current or pending URIs. Zero means no tracked download is running.
         */
        private int activeDownloads;
        /**
         * Change and save times in milliseconds. A confirmed save counts from the time it was
         * started, so a change made while it ran stays unsaved. All start at 0.
         */
        private long lastChangeTime;
        private long lastSaveTime;
        /**
         * Set by startSaver when a save is started, and copied to lastSaveTime only when that save
         * reports SAVED.
         */
        private long saveStartTime;
        /**
         * Name of the save in flight, or "" when there is none; startSaver refuses a second save
         * with the same name. It is null until onCreate registers the saver receiver.
         */
        private String savingFile;
        /**
         * Name of the normal load in flight, or "". Merge loads from loadAndMerge do not set it.
         */
        private String loadingFile;
        /**
         * File whose map is this.cache. "" means no file has been chosen yet, which setCurrentFile
         * treats as the first selection and handles by merging.
         */
        private String currentFile = "";
        /**
         * A load to start after the tracked save ends. The saver receiver and startLoader clear
         * it, and so does a matching LOADED event.
         */
        private String queuedFile = "";

        /**
         * Every call adds one to the count. Because the id never changes, several downloads share
         * one foreground notification.
         */
        private void showForegroundNotification(Notification notification) {
            activeDownloads += 1;
            startForeground(R.id.audio_download_notification, notification);
        }
        /**
         * Obtained in onCreate and used to post progress updates to the download notification.
         */
        private NotificationManager notificationManager;
        /**
         * Attached to every map this service owns, and detached in onDestroy. A failed delete is
         * turned into an error broadcast that carries a localized message.
         */
        private AudioCacheMap.DeleteCallback removalListener = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(String fromUri, String toPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                }
                else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        /**
         * Built before onCreate runs. It is declared after removalListener, so the listener is
         * already set, but before statusListener, which onCreate has to attach.
         */
        private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);
        /**
         * Each receiver stays null until onCreate registers it and becomes null again in
         * onDestroy; the null checks register each receiver at most once per instance.
         */
        private FileDownloaderReceiver downloaderReceiver;
        private AudioCacheSaverReceiver saverReceiver;
        private AudioCacheLoaderReceiver loaderReceiver;
        private AudioCacheUpdaterReceiver updaterReceiver;
        /**
         * Created lazily by getNotificationBuilder and reused for every download notification.
         */
        private NotificationCompat.Builder notificationBuilder;
        /**
         * If set, receives each status change after the local broadcast has been sent.
         */
        private StatusListener clientListener;
        /**
         * Records each status change as an unsaved change, so that saveIfChanged picks it up, and
         * broadcasts it.
         */
        private StatusListener statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fromUri, status);
                if (clientListener != null) {
                    clientListener.onStatusChanged(fromUri, status);
                }
            }
        };
        /**
         * URIs handed to FileDownloader or reported as DOWNLOADING. It is null rather than empty
         * when none are pending.
         */
        private Set<String> pendingDownloads;
        /**
         * Returns false for a null URI or a null set, so callers need no checks of their own.
         */
        final boolean isPending(String fromUri) {
            return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
        }

        /**
         * Creates the set on first use, because the removal code resets it to null whenever it
         * empties.
         */
        private void addPending(String fromUri) {
            if (pendingDownloads == null) {
                pendingDownloads = new ArraySet<>();
            }
            pendingDownloads.add(fromUri);
        }

        /**
         * Built once and reused. Its channel id "audio_cache" must match the channel that onCreate
         * creates on API 26 and above.
         */
        private NotificationCompat.Builder getNotificationBuilder() {
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            }
            return notificationBuilder;
        }
        /**
         * Reads a flag from private preferences named after the class, under the key "notfound_"
         * followed by the file name. A null or empty name returns false.
         */
        private static boolean isMarkedNotFound(Context context, final String fileName) {
            boolean result = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (settings != null) {
                    final String key = "notfound_" + fileName;
                    result = settings.getBoolean(key, false);
                }
            }
            return result;
        }
        /**
         * Sets the flag that isMarkedNotFound reads; apply writes it asynchronously, but the
         * in-memory preferences reflect it at once.
         */
        private static void markNotFound(Context context, final String fileName) {
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (settings != null) {
                    final SharedPreferences.Editor editor = settings.edit();
                    if (editor != null) {
                        final String key = "notfound_" + fileName;
                        editor.putBoolean(key, true);
                        editor.apply();
                    }
                }
            }
        }
        /**
         * Saves to currentFile, so before a file has been chosen, startSaver rejects the empty
         * name and nothing happens.
         */
        private void saveIfChanged() {
            if (hasUnsavedChanges()) {
                startSaver(currentFile, cache);
            }
        }

        /**
         * Every broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, which
         * keeps events inside the app; receivers that filter on that category get them.
         */
        private void broadcastSaved(String saveFile) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FILENAME", saveFile);
            broadcaster.sendBroadcast(intent);
        }

        final void broadcastCancelled(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        }

        /**
         * Sends an empty FILE extra, so a listener cannot tell which file or URI the error belongs
         * to.
         */
        final void broadcastError() {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FILE", "");
            broadcaster.sendBroadcast(intent);
        }

        /**
         * Puts the URI in FILE and the human-readable text in ERROR_MESSAGE.
         */
        final void broadcastErrorMessage(String fromUri, String errorMessage) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
            intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
            broadcaster.sendBroadcast(intent);
        }


        final void broadcastLoaded(String loadFile) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FILENAME", loadFile);
            broadcaster.sendBroadcast(intent);
        }

        final void broadcastDownloaded(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);
        }

        final void broadcastDeleted(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);
        }

        private void broadcastAlreadyInCache(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);
        }

        private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so a listener can rebuild it with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
            broadcaster.sendBroadcast(intent);
        }

        final private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);
        }

        /**
         * Returns "" after onDestroy, once the map has been released.
         */
        public final String getCacheDirectory() {
            String result = "";
            if (cache != null) {
                result = cache.getDirectory();
            }
            return result;
        }

        /**
         * Each bind returns a fresh LocalBinder wrapping this instance.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return new LocalBinder<>(this);
        }

        /**
         * The order matters. The broadcaster is created before the receivers register with it, and
         * NetworkUtils is initialized before download or deleteCachedFile ask whether the device
         * is online.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
            NetworkUtils.init(this);
            AudioCacheMap.init(this);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26 on; the channel is low importance,
            // hidden on the lock screen, and has no badge, lights or vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence notificationName = getString(R.string.audio_manager_notification_channel);
                NotificationChannel channel = new NotificationChannel("audio_cache", notificationName, NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            // Replaces a missing map or the shared EMPTY_CACHE sentinel with a private map.
            if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
                cache = new AudioCacheMap(defaultCacheSize(), removalListener);
            }
            // Must be set here: when the field initializer built the map, statusListener was still
            // null, because it is declared later.
            cache.statusListener = statusListener;

            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcaster.registerReceiver(downloaderReceiver, filter);
                }
            }

            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcaster.registerReceiver(saverReceiver, filter);
                    // A new instance starts with no save in flight, so its first startSaver call
                    // is never rejected as a duplicate.
                    savingFile = "";
                }
            }

            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcaster.registerReceiver(loaderReceiver, filter);
                    // Likewise clears the load slot for a fresh instance.
                    loadingFile = "";
                }
            }

            // Catches results from the AudioCacheUpdater runs started for downloads that did not
            // belong to the current file.
            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcaster.registerReceiver(updaterReceiver, filter);
                }
            }
        }

        /**
         * Unregisters the receivers first, so that no late broadcast touches the map. It then
         * saves while cache and currentFile are still set. It clears the field last, because
         * startSaver needs a non-null map.
         */
        @Override
        public void onDestroy() {
            if (downloaderReceiver != null) {
                broadcaster.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if (saverReceiver != null) {
                broadcaster.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                // The SAVED event for the save started below can no longer reach this instance,
                // but startSaver has registered the map statically, so the map stays reachable.
                savingFile = "";
            }
            if (loaderReceiver != null) {
                broadcaster.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFile = "";
            }
            if (updaterReceiver != null) {
                broadcaster.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }
            saveIfChanged();
            // Detaching the listeners stops the map, which may still be registered, from calling
            // back into a destroyed service.
            if (cache != null) {
                cache.statusListener = null;
                cache.removalListener = null;
            }
            cache = null;
            super.onDestroy();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
        }

        /**
         * Dispatches on the action string; action names use two different prefixes, and callers
         * must match them exactly. START_NOT_STICKY keeps the system from restarting the service
         * on its own after it is killed.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            final String action = intent.getAction();
            if (action.equals("com.example.audioapp.AudioCache.action.START")) {
                // Nothing to do
            }
            else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // With no file name given, the request falls back to currentFile; if both are
                // empty, startSaver ignores it.
                if ((fileName == null || fileName.isEmpty()) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                // Without ONLY_IF_CHANGED, the save runs even when nothing has changed since the
                // last confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
                if (! onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((fileName == null || fileName.isEmpty()) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                // startLoader ignores an empty name and a name that is already loading.
                startLoader(fileName);
            }
            else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {

            }
            else if (action.equals("uk.dralarix.drmylesmunroe.AudioCache.action.DOWNLOAD")) {
                // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT are read under the
                // uk.dralarix.drmylesmunroe prefix, while OVERWRITE uses the com.example.audioapp
                // prefix.
                String fromUri = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("uk.dralarix.drmylesmunroe.AudioCache.action.DELETE")) {
                final String fromUri = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
            // The same return applies to every action, including an action that matches no branch.
            return START_NOT_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
        }

        /**
         * Returning true asks the system to call onRebind when a client binds again later.
         */
        @Override
        public boolean onUnbind(Intent intent) {
            return true;
        }

        /**
         * This and the next three setters do nothing after onDestroy has released the map.
         */
        public final void setItemSize(String fromUri, int fileSize) {
            if (cache != null) {
                cache.setSize(fromUri, fileSize);
            }
        }

        public final void setItemSizeStatus(String fromUri, int fileSize, CacheItem.Status status) {
            if (cache != null) {
                cache.setSizeStatus(fromUri, fileSize, status);
            }
        }

        public final void setItemStatus(String fromUri, CacheItem.Status status) {
            if (cache != null) {
                cache.setStatus(fromUri, status);
            }
        }

        public final void setItemFlag(String fromUri, boolean flag) {
            if (cache != null) {
                cache.setFlag(fromUri, flag);
            }
        }

        /**
         * True only when a change was recorded after the last confirmed save started. With both at
         * 0, a new instance has nothing to save.
         */
        private boolean hasUnsavedChanges() {
            return (lastChangeTime > lastSaveTime);
        }

        /**
         * loadingFile is set before the loader is started, so a second call for the same name is
         * ignored until that load reports. For example, calling startLoader("a") twice sends one
         * intent.
         */
        final void startLoader(String loadFileName) {
            if (loadFileName != null && loadFileName.length() > 0 && !loadFileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioapp.extra.FILENAME", loadFileName);
                loadingFile = loadFileName;
                startService(loadIntent);
                // A load that starts directly no longer needs to wait in the queue.
                if (loadFileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }

        /**
         * A save for a name already in flight is dropped, not queued. A save for a different name
         * starts at once and replaces savingFile, so results for the earlier name no longer match
         * and are ignored.
         */
        private void startSaver(String saveFileName, AudioCacheMap saveCache) {
            if (saveFileName != null && saveFileName.length() > 0 && saveCache != null) {
                if (!saveFileName.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the target name before the saver starts, so the
                    // registry already holds it when the save runs.
                    registerCache(saveFileName, saveCache);
                    saveIntent.putExtra("com.example.audioapp.extra.FILENAME", saveFileName);
                    savingFile = saveFileName;
                    // Taken just before dispatch; see the saver receiver for how this time becomes
                    // lastSaveTime.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }

        /**
         * Always saves the current map, whatever name is passed.
         */
        private void saveCache(String fileName) {
            startSaver(fileName, cache);
        }

        /**
         * Makes toFileName current. With no registered map, it starts from an empty map, registers
         * it and starts a load. With a registered map, it adopts that map, merging the current map
         * in first when loadedFromFile is true.
         */
        private void switchFile(String toFileName, boolean loadedFromFile) {
            AudioCacheMap cache = getCache(toFileName);
            // The local variable shadows the field here, so the field is always written with
            // this., as the next line shows.
            if (cache == null) {
                this.cache = new AudioCacheMap(defaultCacheSize(), removalListener);
                this.cache.statusListener = statusListener;
                registerCache(toFileName, this.cache);
                startLoader(toFileName);
            }
            else {
                // An adopted map may have come from another instance, so the listeners are rebound
                // to this one.
                cache.removalListener = removalListener;
                cache.statusListener = statusListener;
                // Without loadedFromFile, the current map's items are left behind; setCurrentFile
                // saves them under the old name before it switches.
                if (loadedFromFile && this.cache != null) {
                    if (cache != this.cache) {
                        cache.merge(this.cache);
                    }
                }
                this.cache = cache;
            }
            // Set only after the map is in place, so receivers comparing against currentFile never
            // see a name without its map.
            currentFile = toFileName;
        }

        /**
         * An empty or null name is ignored. Passing a null map removes the entry, because
         * ConcurrentHashMap does not accept null values.
         */
        public static void registerCache(String fileName, AudioCacheMap cache) {
            if (fileName != null && fileName.length() > 0 ) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (cache != null) {
                        cacheMaps.put(fileName, cache);
                    }
                    else {
                        cacheMaps.remove(fileName);
                    }
                }
            }
        }

        /**
         * Returns null for an empty name, before any registration, or when nothing is registered
         * under the name.
         */
        public static AudioCacheMap getCache(String fileName) {
            if (fileName == null || fileName.length() == 0 || cacheMaps == null) {
                return null;
            }
            return cacheMaps.get(fileName);
        }

        /**
         * Registers the current map under its name and then saves it, so that it can be adopted
         * again after a switch.
         */
        private void registerAndSave() {
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }

        /**
         * toFileName must not be null. For example, with currentFile "a", calling
         * setCurrentFile("b") saves "a" and switches without merging; with currentFile "", it
         * merges the items gathered so far into "b".
         */
        public final void setCurrentFile(String toFileName) {
            if (toFileName.length() > 0) {
                if (cache != null) {
                    if (toFileName.equals(currentFile)) {
                        return;
                    }
                    else {
                        if (currentFile == null || currentFile.length() <= 0) {
                            switchFile(toFileName, true);
                            return;
                        }
                        // The old file is saved before switchFile replaces this.cache; done in the
                        // other order, the wrong map would be saved.
                        registerAndSave();
                    }
                }
                // Also reached when cache is null after onDestroy: the map is rebuilt or adopted
                // with no merge and no save.
                switchFile(toFileName, false);
            }
        }

        /**
         * Asks AudioCacheLoader to load another file in merge mode; the loader receiver then folds
         * it into the current map and deletes the file. Names marked as not found are skipped, and
         * so is the current file.
         */
        public final void loadAndMerge(String fileName) {
            if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFile)) {
                    Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                    mergeIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
                    mergeIntent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                    startService(mergeIntent);
                }
            }
        }


        /**
         * Returns true if the download is already pending, if a cached file exists and overwrite
         * is false, or if a new download was started. Returns false when offline, for an empty
         * URI, or when there is no map.
         */
        public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent onSuccess) {
            // A URI already pending gets no second request, notification or count increment.
            if (isPending(fromUri)) {
                // The URI is already queued for download
                return true;
            }
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // The existing file must also be on disk; if the map says cached but the file is
                // gone, the code falls through to a fresh download.
                if (! overwrite && cache.isCached(fromUri)) {
                    final String toPath = cache.getFilePath(fromUri);
                    final File f = new File(toPath);
                    if (f.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // Going offline leaves the item's status as it was, with nothing queued.
                if (! NetworkUtils.isOnline()) {
                    return false;
                }

                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The map allocates a temporary target path and records it for the URI before
                // FileDownloader is told where to write.
                final String toPath = cache.allocateTempPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now; the receiver compares this
                // tag when events arrive, so a result that lands after a file switch is routed to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccess != null) {
                    downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", onSuccess);
                }
                downloadIntent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The notification is shown, and activeDownloads incremented, only for a download
                // that is handed to FileDownloader.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // The URI is added after startService, but the counter was already incremented by
                // showForegroundNotification.
                addPending(fromUri);
                return true;
            }
            return false;
        }

        /**
         * Convenience form of download: no overwrite, no autoplay and no callback.
         */
        public final boolean downloadFile(final String fromUri) {
            return download(fromUri, false, false, null);
        }

        /**
         * A cancel request goes out only for items that are QUEUED or DOWNLOADING; other states,
         * unknown URIs and a released map are ignored.
         */
        public final void cancelDownload(final String fromUri) {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                final CacheItem.Status status = cache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancelIntent);
                }
            }
        }

        /**
         * Acts only while NetworkUtils reports online and the map marks the URI as cached. It
         * returns true once these checks pass, even if the path is empty or the delete fails
         * later.
         */
        public final boolean deleteCachedFile(final String fromUri) {
            if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        // The result may arrive after onDestroy has released the field.
                        final AudioCacheMap deleteCache = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    deleteCache.setFlag(fromUri, false);
                                    deleteCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(new String[] {path});
                    }
                    else {
                        // When the file is already gone, the entry is reset at once, without a
                        // delete task or a DELETED broadcast.
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Falls back to CacheItem.empty() once the map has been released, so callers never receive
         * null from this method itself.
         */
        public final CacheItem getItem(String fromUri) {
            CacheItem result = CacheItem.empty();
            if (cache != null) {
                result = cache.getItem(fromUri);
            }
            return result;
        }

        /**
         * This query and the path getters below return false or "" after onDestroy rather than
         * failing.
         */
        public final boolean hasItem(String fromUri) {
            if (cache != null) {
                return cache.hasItem(fromUri);
            }
            return false;
        }
        public final boolean isCached(String fromUri) {
            if (cache != null) {
                return cache.isCached(fromUri);
            }
            return false;
        }

        public final String getFilePath(String fromUri) {
            if (cache != null) {
                return cache.getFilePath(fromUri);
            }
            return "";
        }

        public final String getTempPath(String fromUri) {
            if (cache != null) {
                return cache.getTempPath(fromUri);
            }
            return "";
        }


        /**
         * Handles the results of AudioCacheUpdater requests made by the downloader receiver. Only
         * a URI that is still pending changes the counter; a SAVED result is broadcast either way.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.PATH");
                        // The autoplay intent is fired here because, for a non-current download,
                        // this is the point where the entry is recorded.
                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent onSuccess = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (onSuccess != null) {
                                try {
                                    onSuccess.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore a cancelled autoplay intent
                                }
                            }
                        }
                        if (isPending(fromUri)) {
                            // isPending has just confirmed that the set is non-null, so the
                            // removal cannot fail on a null set.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                            broadcastDownloaded(fromUri, toPath);
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        else {
                            // Listeners still learn about the download even when this instance was
                            // not tracking it.
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                }
                else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                    // A cancelled update sends no broadcast; only the pending set and the counter
                    // are updated.
                    if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                    // An update error is handled like a cancel: the URI is cleared from tracking,
                    // and the count may reach zero, which saves changes and removes the
                    // notification.
                    if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }


    }
