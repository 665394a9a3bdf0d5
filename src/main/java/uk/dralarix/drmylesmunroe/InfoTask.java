package uk.dralarix.drmylesmunroe;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen can hold and cancel whichever one runs.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
