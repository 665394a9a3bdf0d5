package uk.dralarix.drmylesmunroe;

/**
 * Shows Radio184720's track info dialog for a file or asset once its tags have been read; the
 * dialog shows the track's title and description, without stream stats.
 */
class LocalInfoCallback implements MetadataInfoTask.Callbacks {

    private final Radio184720 activity;
    private final AudioItem track;

    LocalInfoCallback(final Radio184720 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onResponse(final AudioSubtype subtype, final Metadata metadata) {
        activity.showTrackInfo(track, ShoutcastInfo.empty());
    }
}
