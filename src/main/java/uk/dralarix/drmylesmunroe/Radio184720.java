/*
 * Runs the radio screen: a list of stations or tracks with play, pause and stop controls that
 * drive a bound AudioService through intents, plus cache actions through AudioCacheService when it
 * is connected. onCreate either builds the playlist from resource arrays or, for an expandable
 * playlist, asks the playlist manager service to load a saved copy; when nothing loads it asks for
 * expansion instead. PlaylistManagerReceiver then installs the result, reconciles it with the
 * service's playlist and fills the list through setupList. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds, unregisters them and saves an expandable
 * playlist. AudioServiceReceiver and progressUpdater keep title, time and buttons in step with the
 * service, but only while the service holds this screen's playlist.
 */
package uk.dralarix.drmylesmunroe;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * <p>Displays the radio playlist and the player controls, and lets the user
 * select an audio item.</p>
 */
public class Radio184720 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener  {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one gate; isAdsEnabled asks it whether ads
     * are allowed.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Action codes for turning a track into a system sound. They are stored in
     * pendingPermissionType and also used as the request codes for requestPermissions, so
     * onRequestPermissionsResult can tell the three sound types apart from requestCode alone.
     */
    static final int ACTION_SET_RINGTONE = 1;
    static final int ACTION_SET_NOTIFICATION = 2;
    static final int ACTION_SET_ALARM = 3;

    /**
     * Delay in milliseconds between the progress refreshes that progressUpdater and
     * refreshPlayerUi post.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * The background colour of the music controls.
     */
    private int backgroundColor;

    /**
     * The text currently shown as the track title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; almost every use
     * null-checks it because it stays null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it and onStop unregisters
     * it and sets it back to null, so the null check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Follows the cache connection: set when it connects, cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Contains the service used to cache audio items.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same pattern as audioReceiver: registered in onStart while null, unregistered
     * and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Follows the same pattern, listening for the load, save, expand and error broadcasts of this
     * screen's playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart needs it; every receiver here is registered through it,
     * so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop, so a background reconciliation pass does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated layout of the track info dialog (id 2), created in onCreateDialog and refilled in
     * onPrepareDialog; onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text. It is reset to 0 for each new result in
     * showTrackInfo, saved with the instance state, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog. showTrackInfo sets them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides every section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * Background fetch started by onPrepareDialog for the progress dialog (id 3); it is cancelled
     * when that dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo
     * once results arrive.
     */
    InfoTask trackInfoTask;

    /**
     * This is the last URL we failed to get information from.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides
     * whether onStop saves and whether onRestart reloads, and it is kept in the saved instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * When true, setupList or onServiceConnected plays track 0 once both the playlist and the
     * service exist, then clears it.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Looked up in onCreate; setupList gives it a PlaylistAdapter once and afterwards only passes
     * that adapter new playlists.
     */
    protected RecyclerView         recyclerView;

    protected LinearLayoutManager  layoutManager;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu finds it and stays null when
     * no refresh action is wanted; animation requests made while it is null are remembered in
     * progressStartPending.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a refresh animation that was requested before the menu existed;
     * onCreateOptionsMenu starts it once the item is found. The flag is also kept across
     * recreation.
     */
    private boolean progressStartPending;

    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True if we are currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's instance in PlaylistManagerReceiver; sameAs against
     * the service's playlist decides whether controls act on the service.
     */
    private Playlist playlist;

    private AudioCacheListener cacheListener;

    /**
     * Found lazily by the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, progress updates only change the time text.
     */
    private SeekBar  seekBar;

    /**
     * A TextView displaying the time elapsed of the current item.
     */
    private TextView currentTimeView;

    /**
     * A TextView displaying the current item's title.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily and wired to onClick in onCreate; updatePlayButtons shows either play or
     * pause, never both while both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index handed to AppNames.get for the share text used when a track gives no title; it starts
     * at -1.
     */
    int selectedIndex = -1;

    /**
     * The permission type -- RINGTONE, NOTIFICATION, ALARM -- that is pending a permission request.
     */
    private int pendingPermissionType = -1;

    /**
     * The index of the track that is pending a permission request.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Contains the shared toast object.
     */
    private Toast toast = null;

    /**
     * Colour used for the control icons and text; applyThemeColors replaces this starting value.
     */
    private int        primaryColor = -536870913;

    /**
     * The primary colour blended with the toolbar theme, computed in applyThemeColors; it starts
     * equal to primaryColor when no theme is found.
     */
    private int        secondaryColor = -536870913;

    /**
     * True while the AudioService is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * True while binding the service to this activity.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu: the ringtone, notification and alarm entries start
     * off and sharing starts on. onCreateContextMenu only adds an entry whose switch is on, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Keeps the share action in the options menu, always shown in the action bar; when false the
     * item is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Alternates between false and true to toggle visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity,
     * normally the main thread; showTrackInfo and onPrepareDialog use it to move work onto that
     * thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of setupList
     * and onServiceConnected first sees both a playlist and a service plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service, bound in onStart and, when not yet bound, in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // The binder is expected to be a LocalBinder whose service field yields the
            // AudioService; any other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;

            // Make sure the UI agrees with the service.
            refreshPlayerUi();

            // Covers a service that was already paused on this playlist when the bind completed;
            // later pauses are handled by the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // is the same list, this screen adopts the service's instance so both share one
            // current index and state; if the service holds none or an empty one, it receives this
            // screen's playlist.
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    // A non-empty playlist in the service that is not the same list is left in
                    // place.
                    if (playlist.sameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // We have to tell the list view to update itself.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launch intent wins over autoPlayPending, and the early
                // return skips the track-0 fallback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // The service comes out of the binder the same way as for the audio service.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio184720_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed time while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the elapsed time between visible and invisible; blinkVisible holds the
        // state for the next run, not the current one.
        @Override
        public final void run() {
            // Nothing happens until setTimeText has found the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying() is true, so it stops on its own after a pause or stop; a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // View.postDelayed runs the runnable on the main thread, so the next poll can
                    // touch views directly.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }
                    return;
                }

                // Same update when there is no seek bar; the next poll is posted through the time
                // view instead.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
        }
    };

    /**
     * Refreshes the player UI from the state of the audio service.
     */
    private void refreshPlayerUi() {
        // Leaves the controls untouched while the service plays another playlist, so this screen
        // does not show someone else's progress.
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        // Before the player is ready there is no position worth showing, so the time reads "0:00".
        if (audioService.isReady()) {
            // The title is only refetched after the cached view was dropped, which playTrack and
            // onStop do; setTrackTitle looks the view up again, so later calls leave the title to
            // the broadcasts.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();

            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // Starts the one-second polling loop in progressUpdater.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, ONE_SECOND);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent, so the slot is filled before startService.
        final Intent intent = new Intent("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.action.SAVE", null, this, Radio184720_PlaylistManager.class);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Radio184720_playlist.json");
        Radio184720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. A maxAgeMillis of 0 is passed when track info is being
        // restored, and one day otherwise.
        final Intent intent = new Intent("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.action.LOAD", null, this, Radio184720_PlaylistManager.class);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Radio184720_playlist.json");
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the track info dialog.
     * @param track The track whose info is shown.
     * @param stats The stream statistics, if any.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo stats) {
        // Clearing the task and the pending item first marks the fetch as finished, so
        // onSaveInstanceState stops saving GettingTrackInfo.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The fields and dialogs are changed in a posted runnable, so they run on the
            // handler's thread whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Discards the progress dialog (id 3) before the results dialog (id 2) is
                    // shown.
                    removeDialog(3);

                    final String shoutcast;
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as having no stats.
                    if (stats != null && stats != ShoutcastInfo.empty()) {
                        final String separator = System.getProperty("line.separator");

                        // Example: track title "Morning Show" and stream title "News" give
                        // "Morning Show", two line separators, then "News"; an empty stream title
                        // leaves only the track title.
                        trackInfoTitle = stats.getTitle().length() > 0
                                ? track.title + separator + separator + stats.getTitle()
                                : track.title;

                        // Builds five lines with no separator after the last: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcast = new StringBuilder()
                                .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, which makes onPrepareDialog
                    // hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog returns without
                    // filling the dialog while it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(track.url);
                }
            });
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which can be
     * different objects, then stores it under PLAYLIST_MODE so getPlaybackMode and later playlists
     * use it. A toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode order, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist p;

        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }

        if (p != null) {
            p.shuffleMode = order;
        }

        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes synchronously, so the next getPlaybackMode, such as the
                // following shuffle click, already reads the new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter; the stored REPEAT_MODE
     * value is what the repeat indicator click reads to pick the next mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows pause only when playing and the service holds this playlist; otherwise play shows.
     * Example: the service playing another playlist with isPlaying true still shows the play
     * button here.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean playingFromPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingFromPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingFromPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the new URL is different to the previous failed URL.
     * @param url The URL to check.
     * @return True if the new URL is different to the previous failed URL.
     */
    private boolean isNewUrl(final String url) {
        // A null URL does not count as new, so onPrepareDialog shows the dialog without statistics
        // instead of starting a fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Returns true if the cached file for the given key exists.
     */
    private boolean isCachedFilePresent(final String path) {
        // Needs a connected cache service and a non-empty key; the cache service turns the key
        // into a file path before the existence check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Records the request first so the permission callbacks can resume it. With storage permission
     * already granted the sound is applied at once and the record cleared; otherwise the
     * permission is requested, with a rationale dialog first when the platform suggests one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(final int action, final int index) {
        pendingPermissionType = action;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface d, final int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending action, so
                                        // onRequestPermissionsResult maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Radio184720.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface d) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            // Requested without a rationale; the pending fields stay set for the result callback,
            // which clears them.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }

        // Any other action value applies nothing but still clears the pending request below.
        switch (action) {
            case ACTION_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_SET_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_SET_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reuses one Toast, changing its text, so quick messages replace each other instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(final String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * On OK opens the system screen for this package's write-settings access with request code 50;
     * onActivityResult then resumes through setSoundWithPermission if access was granted and a
     * request is still waiting. Cancel, back or the negative button drop the request.
     */
    private void requestWriteSettingsPermission(final int action, final int index) {
        pendingPermissionType = action;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface d, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.drmylesmunroe"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface d) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Finds the time view lazily and drops the text when the layout has no such view.
     */
    private void setTimeText(final String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * With -1 the colour comes from the toolbar theme's icon colour; if that theme attribute is
     * missing, primaryColor keeps its earlier value. secondaryColor starts as the primary colour
     * and becomes a blend with the toolbar theme when one exists. Only the primary colour is
     * applied to the controls.
     */
    private void applyThemeColors(int color) {
        // -1 means the colour comes from the toolbar theme.
        if (color == -1) {
            final int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, resId));

                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        // The theme is resolved again so the blend is also computed when an explicit colour was
        // passed in.
        final int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.getTheme(this, resId), primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Calls SetRingtoneService to set the selected track as the given sound type.
     */
    private void setAsSound(final int index, final int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio. Only then is SetRingtoneService started with
        // the item, the playlist folder and the RingtoneManager type; each failed check ends with
        // a long toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (playlist != null) {
            final AudioItem choice = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (choice != null) {
                if (choice.source.isLive()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds go
                // ahead on devices without one.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_ITEM", choice);
                    intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText changes even when the view is missing, so the title still reaches
     * onSaveInstanceState and the Stopped handling.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the index in this playlist, hands the playlist to the service and starts its play
     * action with TRACK_INDEX. When the service is not bound yet it also binds with the same
     * intent and returns, and onServiceConnected refreshes the controls. With no adapter item at
     * the index or no service, only the local selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi fetch the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Maps RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, so callers pass one of the three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built without tracks but with id, modes and class name, then
     * asks it to fill that playlist from four resource arrays and save the result. The outcome
     * arrives as PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING; both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184720_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio184720/radio_playlist_355860_214224_184720";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio184720_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184720_track_files);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184720_track_titles);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184720_track_descriptions);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184720_track_types);
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Radio184720_playlist.json");
        intent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved position. With both playlist and service present it uses up a pending auto-play,
     * starting it only when the service is stopped or paused on a different playlist, so a paused
     * track of this playlist is not restarted.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184720);

            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preference file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("uk.dralarix.drmylesmunroe.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored play order, used for new playlists and for the shuffle toggle.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // Reads the stored order, SEQUENTIAL when none has been saved.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.valueOf(
                getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the item saved by saveListPosition, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * NO_POSITION, as when no item is fully visible, is stored as 0. The player state and current
     * index of the playlist go into the same per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The check most UI updates depend on: true only when the service exists and holds a playlist
     * that sameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * means none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        // onCreateOptionsMenu reads this flag to start the animation once refreshItem exists.
        progressStartPending = pending;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clearing the flag keeps a later menu rebuild from restarting the animation.
        progressStartPending = false;
    }

    /**
     * Takes over the current track and player state from the service's playlist
     * when it is the same playlist, then hands the new playlist to the service.
     */
    private void syncWithService(final Playlist newPlaylist) {
        // Acts only when the service exists and a new playlist is given. If the service holds a
        // playlist that does not match this screen's one but is the same list as the new one, the
        // new list takes over the service's position; the player state is copied whenever the
        // service had a playlist, and the service is then switched to the new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.isLogging();

                if (!current.matches(playlist)) {
                    // A service playlist unrelated to the new one is left alone: the method
                    // returns before setPlaylist.
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }

                    int index = current.currentIndex();

                    // The service list's own index is kept only when it still points at the
                    // playing item; otherwise the playing item is looked up in the new list by
                    // item, then by URL. Example: index 4 no longer matches the playing item,
                    // which is found at 7, so the new list's current index becomes 7.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so the new list keeps its own
                    // current index when no match is found.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for a track and wraps it in the listening_to string resource; with
     * neither title nor URI it is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Example: title "Talk", artist "A", no album, year "1999" and URL "u" give "Talk (A,
        // 1999) u", then wrapped in listening_to. Details appear in the order artist, album, year,
        // separated by commas, and the parentheses only when at least one is present.
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                // The URL is appended after one space only when the track has one.
                nowPlayingText = track.hasUrl()
                        ? (title.length() > 0 ? title + " " : title) + track.url
                        : title;
            } else {
                // With no title the URI is used on its own. A null track or empty URI leaves the
                // result empty.
                if (track.url != null && track.url.length() > 0) {
                    nowPlayingText = track.url;
                }
            }
        }

        // An empty result stays empty instead of becoming a bare listening_to string, so callers
        // can fall back to the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * A background of -1 keeps the current one; the foreground value goes straight to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected final void onColorsChanged(final int bgColor, final int color) {
        if (bgColor != -1) {
            backgroundColor = bgColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(color);
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // An invalid index gets no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            // The item ID carries the list index, the group ID the action.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 starts the track info flow; groups 1 to 4 become ringtone, notification,
                // alarm and share in onContextItemSelected.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Radio";
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        getEventName();
        getString(R.string.Radio184720_activity_title);
        // Records a Play event in the Radio category under this screen's name.
        Analytics.logEvent("Radio", "Play", "Radio184720");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio184720_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setupContentView() {
        // The shared audio layout; onCreate inflates the radio controls into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Adds the in-content banner on top of the base class's ad loading.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted, the stored request resumes and may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and player type 3 before the play intent
                    // starts, so TRACK_INDEX refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist or a current station playback starts at index 0: -1 would
                    // resume whatever the service has paused, even another screen's track.
                    intent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX",
                            playlist != null && playlist.currentIndex() != -1 ? playlist.currentIndex() : 0);
                    intent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getString(R.string.Radio184720_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio184720");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev is passed to it; otherwise only the
                // local selection moves and the list redraws, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The same split as prev: the service advances when it holds this playlist,
                    // otherwise only the local selection moves as a manual advance.
                    playlist.advance(Playlist.AdvanceType.MANUAL);

                    // We have to tell the list view to update itself.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored preference rather than from the playlist field.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
                // mode, which is OFF when nothing was stored.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the list index, the group ID selects the action.
        final int index = item.getItemId();

        // An item ID of -1 cannot be a list index here, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound action first needs write access to system settings; with it the flow
            // moves on to the storage permission check, without it the user is sent to the
            // settings screen.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(ACTION_SET_ALARM, index);
                    }
                }
                break;
            }

            // Shares the track's now-playing text, or the station name from AppNames when the
            // track yields no text.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {
                            final String text = buildNowPlayingText(track);
                            final String shareBodyText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNames.get(this, selectedIndex))
                                    : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the metadata fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        pendingItem = track;

                        showDialog(3);
                    }
                }

                break;
            }

            // Download then play: builds a PLAY intent for this track and playlist, attaches a
            // pending intent that loads the saved playlist file, wraps the PLAY intent in a
            // PendingIntent and hands it to the cache service, directly when connected and through
            // a DOWNLOAD intent otherwise. Live and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(index);

                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        // Fresh request codes from RequestCodes.next keep these PendingIntents
                        // apart from earlier ones with the same action and component, because
                        // extras alone do not make PendingIntents distinct; with flags 0 a
                        // matching existing one would be reused with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String trackTitle = selected.title;

                        final Intent playIntent = new Intent("uk.dralarix.drmylesmunroe.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", index);
                        playIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYLIST_MANAGER_PREFIX", Radio184720_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("uk.dralarix.drmylesmunroe.extra.TITLE", trackTitle);
                        }

                        final Intent loadIntent = Radio184720_PlaylistManager.createLoadIntent(this, "Radio184720_playlist.json");

                        playIntent.putExtra(
                            "uk.dralarix.drmylesmunroe.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Radio184720_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio184720");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download only, with the same guards as group 11 and no autoplay.
            case 12: {
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(index);

                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.url);
                        } else {
                            final Intent downloadIntent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancels only through the connected cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selected = playlist.getItem(index);

                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }

                break;
            }

            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15: {
                playTrack(index);

                getEventName();
                getString(R.string.Radio184720_activity_title);
                Analytics.logEvent("Radio", "Play", "Radio184720");
                break;
            }

            case 16: {
                // Pauses the service if it is playing this playlist.
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 17: {
                // Stops the service if it is playing this playlist.
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Restarts from the beginning: when this playlist is playing and the track is playable
            // the service seeks to 0. In both branches the cached item size is reset to 0 when the
            // cache service exists, and the list is redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);

                        updated = true;
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not connected.
            case 19: {
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(index);

                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.url);
                        } else {
                            final Intent deleteIntent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", selected.url);

                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the event, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio184720_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is replaced by the radio controls layout; NO_ID keeps whatever ID the
            // inflated layout's root declares.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and routed to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // restoringTrackInfo is true when the track info dialog was showing or a fetch was in
        // progress. The saved playlist age limit then drops to 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // isNewUrl compares against this value, so a stream that failed before recreation is
            // not fetched again.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle restores both statusText and the visible title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A recreated activity does not read the launch's track again, so it does not restart it.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 is not played automatically; only an AutoPlayTrack extra from the launch intent
        // starts playback.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is issued; the
        // receiver registered in onStart handles its result.
        if (!Radio184720_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists arrive from the manager asynchronously; fixed ones are built
            // from the resource arrays here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184720_track_types, R.array.Radio184720_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio184720/radio_playlist_355860_214224_184720";

                // Tracks come from four resource arrays: files, titles, descriptions and types.
                final Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Radio184720_track_files, R.array.Radio184720_track_titles, R.array.Radio184720_track_descriptions, R.array.Radio184720_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                setupList();
            }
        } else {
            // After recreation these flags were already restored from the bundle; on a fresh start
            // they are computed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio184720_track_types, R.array.Radio184720_track_files);
            }

            // Resumes the spinner for an expansion that is already running; startRefreshAnimation
            // defers it until the menu exists.
            if (Radio184720_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel;
        // dialog 3 is the indeterminate progress shown while metadata is fetched.
        switch (id) {
            case 2:
                // Inflated once per created dialog and kept in trackInfoView so onPrepareDialog
                // can refill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            // Cancelling the task and removing the dialog makes the next
                            // showDialog(3) build a fresh one; with no task running the dialog
                            // just closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    }
                );

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is wanted, and a deferred animation
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater along to the base class's menu setup.
        return super.onCreateOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch still running and drops the service reference; unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so setupList
                // can scroll back to it.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Radio184720_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio184720");

                handled = true;
                break;

            // Repeat options apply only when a playlist is loaded; otherwise the base class
            // receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String titleString = "";

                // Prefers the service's now-playing text, ignoring the no_track placeholder,
                // followed by the current item's URL; without a ready service it uses this
                // playlist's current track. Example: now playing "X" with URL "u" gives
                // listening_to("X") followed by " u".
                if (audioService != null && audioService.isReady()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        titleString = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (titleString.length() > 0) {
                            titleString = titleString + " ";
                        }

                        titleString = titleString + current.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    titleString = buildNowPlayingText(playlist.getCurrent());
                }

                // Without a track title, share the station instead.
                final String shareBodyText = titleString.length() == 0
                        ? getString(R.string.listening_to, AppNames.get(this, selectedIndex))
                        : titleString;

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);

                startActivity(intent);

                handled = true;
                break;
            }

            // handled stays false for the shuffle choices, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The base class is asked only about items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position for restoreListPosition in the next
        // setupList.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the track info fields each time it appears; dialog 3 starts
        // the fetch for pendingItem, using stream statistics for live items, asset metadata for
        // bundled files and URL metadata otherwise.
        if (id == 2) {
            // Skips filling when no fresh result is being shown or the layout was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            final TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // A null or empty title shows track_has_no_title instead.
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // If we have no data, don't even show empty fields.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            // Album follows the same rule as artist: heading, divider and text show only for a
            // non-empty value.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            // Year follows the same show-or-hide rule.
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // The stream statistics section follows the same show-or-hide rule; showTrackInfo
            // leaves it empty when no statistics came back.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            // The description is the only section whose scroll position is restored.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restores the scroll position once the layout is done.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // pendingItem is read once here; each task callback receives the item it was created
            // with.
            final AudioItem track = pendingItem;

            if (track != null) {
                if (track.source.isLive()) {
                    // A URL that failed before goes straight to a dialog without statistics
                    // instead of another fetch.
                    if (isNewUrl(track.url)) {
                        pendingItem = track;

                        final UrlInfoCallback urlInfoCallback = new UrlInfoCallback(this, track);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(urlInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }

                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = track;

                final LocalInfoCallback callback = new LocalInfoCallback(this, track);
                // Bundled assets are opened by path, prefixed with the playlist folder when one is
                // set. Example: folder "radio" and URL "a.mp3" open "radio/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if (track.isAsset()) {
                    final AssetMetadataInfoTask task = new AssetMetadataInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        final String uri = track.url;
                        final String folder = playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, track));
                        }
                        return;
                    }
                }

                final MetadataInfoTask task = new MetadataInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{track.url});
                return;
            }

            // With no pending item, MissingTrackRunnable is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new MissingTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // requestCode is the action passed to requestPermissions. A grant applies the sound to
        // pendingTrackIndex, a denial does nothing, and the pending request is cleared in every
        // case.
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ACTION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen rechecks the manager's status: EXPANDED runs expansion
        // again and SAVED reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdBannerLoader.reload();

            final PlaylistStatus status = Radio184720_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An item still being fetched is saved as GettingTrackInfo; onCreate treats it like an
        // open dialog and loads the playlist with no age allowance.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still pending; onStop resets both
        // flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not already running.
            final Intent intent = new Intent("uk.dralarix.drmylesmunroe.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; a null field means it is not registered.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("uk.dralarix.drmylesmunroe.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.drmylesmunroe.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.drmylesmunroe.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.drmylesmunroe.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.drmylesmunroe.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Refreshes from the service reference if one is held; onServiceConnected refreshes again
        // once the bind completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving while the manager is still saving or expanding would write the file concurrently.
        if (playlistExpandable && !Radio184720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound and clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next title and seek updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "uk.dralarix.drmylesmunroe.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needsPlay = true;
                // needsPlay is computed before the playlist field is replaced, because sameAs
                // compares against the old playlist. It stays true only when the service holds no
                // playlist or holds the one this activity showed until now.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    needsPlay = false;
                }

                // Ignore any repeat or shuffle settings for the new playlist.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = getPlaybackMode();

                // The manager hands over the playlist through its static slot, not through the
                // broadcast.
                final Playlist p = Radio184720_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    // syncWithService runs before setupList so the list shows the position taken
                    // over from the service.
                    syncWithService(playlist);

                    setupList();

                    // The loaded list, now carrying this screen's modes, is saved back through the
                    // manager.
                    savePlaylist();

                    // When the service held no playlist or the previous one, it is pointed at the
                    // new instance.
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // A paused player blinks, so the blinker is started once the UI has been
                    // refreshed from the service.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if ("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the resources through expansion.
                expandPlaylist();
                return;
            }

            // Same handling as PLAYLIST_LOADED without the save, since expandPlaylist already
            // asked for saving through SAVE_AFTER_EXPANDING; the spinner stops even when no
            // playlist came back.
            if ("uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    needsPlay = false;
                }

                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = getPlaybackMode();

                final Playlist p = Radio184720_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    syncWithService(playlist);

                    setupList();

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no action.
            if (!"uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh animation;
                    // other statuses are ignored.
                    final PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the broadcasts of the audio service and updates the player UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, errors and positions
            // included.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("uk.dralarix.drmylesmunroe.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.STATE");

                intent.getIntExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant for valueOf to succeed.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is starting: show its title and the pause button, and a steady
                    // time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Resets progress and blanks a real title, while the no_track placeholder is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi also restarts the one-second progress polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The blinker takes over the time view while paused; the other states stop it
                    // and leave the time visible.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.drmylesmunroe.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("uk.dralarix.drmylesmunroe.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("uk.dralarix.drmylesmunroe.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; while stopped, a real title is
                // blanked instead of shown, matching the Stopped handler.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("uk.dralarix.drmylesmunroe.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("uk.dralarix.drmylesmunroe.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title unchanged.
                final String error = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio184720 activity;

        /**
         * Goes through every playlist item the cache service knows, reconciling its flag and
         * status, and returns whether anything changed so onPostExecute redraws the list only
         * then. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
                // With a service, play states of items other than the current one are corrected
                // too, and the current item's status follows the player.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // Using AudioItem.empty() as the current item means no list item counts as
                    // current while the service plays another playlist.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // An item marked available loses that mark off Wi-Fi or when its
                                // file is missing.
                                if (cached.keep) {
                                    if (!(wifi && activity.isCachedFilePresent(cached.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifi && activity.isCachedFilePresent(cached.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cached.status;
                                // Queued items start downloading when auto-download is allowed;
                                // live or non-downloadable ones stay queued.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when stopped it is left alone and
                            // the loop moves on.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and the DOWNLOADED status are reconciled;
                    // play states stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.keep) {
                                    if (wifi && activity.isCachedFilePresent(cached.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFilePresent(cached.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
