/*
 * onCreate puts the service in the foreground with the shared notification before any intent is
 * handled. onHandleIntent then looks up the map registered under FILENAME, writes it with save and
 * broadcasts SAVED or ERROR. save and notification are static, so AudioCacheUpdater reuses both.
 */
package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Posts on the audio_cache channel. The ongoing flag keeps the notification from being
        // swiped away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE overwrites any earlier file, so the file then holds exactly the map's
        // current entries.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // An unregistered name becomes an IOException, so it takes the same ERROR path as a
            // failed write.
            if (map == null) {
                throw new IOException("No map registered for " + fileName);
            }
            save(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
