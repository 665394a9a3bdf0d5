package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * in RingtoneManager): copies the AUDIO_ITEM (an asset under AUDIO_FOLDER, or a download of its URL)
 * to the matching public folder of the external storage, adds the copy to the MediaStore and makes
 * it the default sound. Answers RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_FOLDER");
    int type = intent.getIntExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    try {
      String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                      : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                      : Environment.DIRECTORY_RINGTONES;
      String name = Uri.parse(item.url).getLastPathSegment();
      InputStream in = item.isAsset()
                      ? getAssets().open((folder == null) || "".equals(folder) ? item.url : folder + "/" + item.url)
                      : new URL(item.url).openStream();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      File file = null;
      Uri uri = null;
      try {
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // From Q the MediaStore takes no file path from an app: the row is made first and given the bytes.
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
          uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
          out = getContentResolver().openOutputStream(uri);
        } else {
          File dir = Environment.getExternalStoragePublicDirectory(directory);
          dir.mkdirs();
          file = new File(dir, name);
          out = new FileOutputStream(file);
        }
        try {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }

      if (file != null) {
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = "RINGTONE_SET";
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("uk.dralarix.drmylesmunroe.SetRingtoneService." + result));
  }
}
