package uk.dralarix.drmylesmunroe;

/**
 * Shows the SHOUTCAST stats of a live station in Radio184720's track info dialog, and remembers
 * the URL whose stats could not be read so the next lookup of it is skipped.
 */
class UrlInfoCallback implements ShoutcastInfoTask.Callbacks {

    private final Radio184720 activity;
    private final AudioItem track;

    UrlInfoCallback(final Radio184720 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onResponse(final ShoutcastInfo info) {
        activity.showTrackInfo(track, info);
    }

    @Override
    public void onBadResponse(final String url) {
        activity.lastBadUrl = url;
    }
}
