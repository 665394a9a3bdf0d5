/*
 * load builds an empty map of the default capacity and fills it from the file with readFrom.
 * onHandleIntent runs load for the FILENAME extra, registers the result with AudioCacheService and
 * broadcasts the outcome locally. AudioCacheUpdater also calls load directly when no map is
 * registered.
 */
package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // With no removal listener, entries dropped past capacity while reading still have their
        // files deleted, but no one is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only when load returns. A missing file gives FILE_NOT_FOUND,
            // and an unknown status name makes readFrom's valueOf throw IllegalArgumentException,
            // which gives ERROR.
            AudioCacheService.registerCache(fileName, load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        reply.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
