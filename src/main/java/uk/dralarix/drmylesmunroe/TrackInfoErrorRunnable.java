package uk.dralarix.drmylesmunroe;

/**
 * Posted by Radio184720 when a track's tags cannot be read: shows what is known of the track,
 * its title and description (showTrackInfo also removes the progress dialog).
 */
class TrackInfoErrorRunnable implements Runnable {

    private final Radio184720 activity;
    private final AudioItem track;

    TrackInfoErrorRunnable(final Radio184720 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        activity.showTrackInfo(track, ShoutcastInfo.empty());
    }
}
