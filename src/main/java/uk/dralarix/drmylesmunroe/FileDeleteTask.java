package uk.dralarix.drmylesmunroe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted = new File(path).delete() && deleted;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
