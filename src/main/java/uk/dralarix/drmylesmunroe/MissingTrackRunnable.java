package uk.dralarix.drmylesmunroe;

/**
 * Posted by Radio184720 when the progress dialog (3) is prepared with no track to look up:
 * removes the dialog.
 */
class MissingTrackRunnable implements Runnable {

    private final Radio184720 activity;

    MissingTrackRunnable(final Radio184720 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
