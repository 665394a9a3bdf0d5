/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, a seek bar, shuffle
 * and repeat indicators and a per-track context menu, and drives playback through a bound
 * AudioService. The service is bound in onStart and unbound in onStop. Commands go to it as
 * startService intents, and its local broadcasts come back through AudioServiceReceiver to update
 * the controls. The playlist is either built straight from resource arrays or, when expandable,
 * obtained from Audio523053_PlaylistManager through load, expand and save intents whose results
 * arrive in PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and
 * read there before the playlist's own fields. Setting a track as a system sound goes through a
 * write-settings step and a storage-permission step, with the pending request kept in two fields
 * across those round trips.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

import uk.dralarix.drmylesmunroe.AudioService.PlayerState;
import uk.dralarix.drmylesmunroe.Playlist.AdvanceType;
import uk.dralarix.drmylesmunroe.Playlist.ExpandMode;
import uk.dralarix.drmylesmunroe.Playlist.RepeatMode;
import uk.dralarix.drmylesmunroe.Playlist.ShuffleMode;

/**
 * Besides the control buttons' clicks, receives row clicks and context-menu creation from
 * PlaylistAdapter, which refreshList builds with this activity as its first three arguments.
 */
public class Audio523053 extends AndromoActivity
                  implements View.OnClickListener,
                             PlaylistAdapter.ContextMenuListener,
                             PlaylistAdapter.ItemClickListener {

  /**
   * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the
   * background lookup, and the result is then shown through DIALOG_TRACK_INFO.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_GETTING_TRACK_INFO = 3;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private static boolean sFirstLaunch = true;
  /**
   * Static, so one gate is shared by every instance of this screen; isAdsEnabled asks it with the
   * key "none".
   */
  private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

  private int backgroundColor;

  /**
   * The list on screen, null until onCreate builds it or a manager broadcast supplies it.
   * onServiceConnected can swap it for the service's own instance when the two are sameAs, so
   * later index and state changes land on one object.
   */
  private Playlist playlist;

  /**
   * Read only as the index passed to AppNames.get when building fallback share text.
   */
  int currentTrackIndex = -1;

  private AudioServiceReceiver audioReceiver;
  private Audio523053.SetRingtoneReceiver ringtoneReceiver;
  private Audio523053.PlaylistManagerReceiver playlistReceiver;
  /**
   * Set from the binder on connection and cleared in onDestroy. Commands given while it is null
   * are dropped rather than queued.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  private View trackInfoView;
  private LocalBroadcastManager broadcastManager;

  /**
   * Reloaded from PodcastPreferences in onStart. The intents this class sends to the service carry
   * player type 0 whatever this field holds.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the text of the shown toast instead of queuing
   * another.
   */
  private Toast toast = null;
  private String statusText;
  /**
   * Both tints are replaced by applyThemeColor during onCreate. The shuffle and repeat indicators
   * read accentColor; the transport buttons and time labels use iconColor.
   */
  private int iconColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Cleared when the cache service disconnects.
   */
  private ServiceConnection acConn;

  /**
   * serviceBound is true from onServiceConnected until unbinding. bindRequested stops onStart or
   * playTrack from binding again while a bind is still pending. onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Gates for the context-menu entries and the share action. With these values the ringtone,
   * notification and alarm entries are not added to the menu.
   */
  private boolean showRingtoneOption = false;
  private boolean showNotificationOption = false;
  private boolean showAlarmOption = false;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  /**
   * Flipped on each blinker tick that finds the time view; it holds the visibility the next tick
   * applies.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /**
   * Display rotation read once in onCreate; it stays -1 if no display was returned.
   */
  private int rotation = -1;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh progress view is wanted before the options menu exists; onCreateOptionsMenu
   * then expands it. Saved across recreation.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh menu item; false makes onCreateOptionsMenu remove it.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays describe a playlist the manager must expand. It switches
   * onCreate, onRestart and onStop onto the manager's load, expand and save path.
   */
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean wasRetained;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private Audio523053.CacheSyncTask cacheSyncTask;

  /**
   * Track info dialog state. showTrackInfo fills it and onPrepareDialog reads it. It is also
   * written to and read back from the instance state, so the dialog can be rebuilt after
   * recreation.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  /**
   * The last URL whose live-stream lookup gave a bad response; isNewUrl skips a lookup for that
   * URL. Volatile, so a write from the lookup callback is seen by the main thread.
   */
  volatile String lastBadUrl;
  /**
   * The item whose info is being fetched. Non-null tells onPrepareDialog to start a lookup. It is
   * saved as a Parcelable so a recreated activity resumes the lookup.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  InfoTask infoTask;
  /**
   * autoPlayTrack holds the track asked for by the launching intent, -1 for none. Whichever of
   * onServiceConnected and refreshList first sees both a service and a playlist plays it and
   * resets it.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * 50 marks the return from the system write-settings screen. 1 to 3 are the permission request
   * codes, and each selects a sound type in checkStoragePermission and onRequestPermissionsResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;

  /**
   * Request code and track held while a dialog, the settings screen or a permission prompt is up.
   * -1 means nothing is pending, and each outcome handled in this class resets both.
   */
  private int pendingRequestCode = -1;
  /**
   * The track index of the pending request.
   */
  private int pendingTrackIndex = -1;

  /**
   * Sound types sent to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
   * ringtoneTypeName.
   */
  private static final int RINGTONE_RINGTONE = 1;
  private static final int RINGTONE_NOTIFICATION = 2;
  private static final int RINGTONE_ALARM = 4;

  /**
   * Connection to AudioService. On connect it reconciles the two playlists and carries out any
   * requested auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The null checks that follow allow get() to yield null.
      audioService = (AudioService) ((LocalBinder) binder).service.get();
      serviceBound = true;
      // Redraws the controls from the service at once. At this point isPlayingThisPlaylist still
      // compares the service with this screen's own list.
      refreshPlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
                      && audioService.getState() == PlayerState.Paused) {
        if (blinker != null)
          blinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A non-empty service list that is sameAs ours replaces our instance, so both sides share
        // one object. A non-empty different list is left alone and keeps playing. An empty or
        // absent one is replaced by ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.sameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoStart(false);
        }

        // A specific track from the launch intent wins over the generic pending flag. Both are
        // reset so the start happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The indicators are set last so they reflect the modes after any playlist swap.
      updateShuffleIndicator(currentShuffleMode());
      updateRepeatIndicator(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. On connect it makes "audio_cache.dat" the current file and
   * calls loadAndMerge with this screen's own cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio523053_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      acConn = null;
    }
  };

  // Toggles the current time view on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {

    @Override
    public void run() {
      // Each tick swaps visibility, so while the blinker runs the time label shows on every other
      // tick.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. It reschedules itself on the seek bar only
   * while isPlaying holds, so pausing or stopping ends the loop; refreshPlaybackUi starts it
   * again.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }

      final int position = audioService.getPosition();

      // A position of -1 means the service has none, and the label then shows "0:00".
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying())
        seekBar.postDelayed(this, 1000);
    }

  };

  /**
   * Expands the refresh item's action view to show progress. When the menu does not exist yet, the
   * request is remembered and onCreateOptionsMenu replays it.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  /**
   * Clears the pending flag even without a menu, so a later menu creation does not expand it
   * again.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up each
   * time because onStop drops the reference. When the service is absent or plays another list,
   * everything resets to "no track"; otherwise values come from the service once it reports ready.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if ((seekBar != null)) {
      if ((audioService == null) || (!isPlayingThisPlaylist())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        seekBar.setEnabled(true);
        if (audioService.isReady()) {
          // The bar's maximum is the duration in the same units as getPosition and seekTo, so
          // progress maps straight onto positions.
          seekBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when no title is shown or the "no track"
          // text is, so a status or error already on screen is kept.
          if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();

          final String curTimeString;

          if (position != -1) {
            seekBar.setProgress(position);
            curTimeString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            curTimeString = "0:00";
          }

          setCurrentTimeText(curTimeString);

          int duration = audioService.getDuration();
          final String totalTimeString;
          if (duration != -1) {
            totalTimeString = TimeFormatter.format(duration);
          } else {
            totalTimeString = "0:00";
          }

          setTotalTimeText(totalTimeString);

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        }
        else {
          seekBar.setProgress(0);
        }

        // A fresh listener is installed on every refresh and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                          boolean fromUser) {
            // Progress set by code reports fromUser as false, so only drags seek. A drag while the
            // service plays another list only moves the time label.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  @Override
  protected final void setupContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadBanner(this, adLayout, AdIds.BannerPlacement.CONTENT);
  }

  @Override
  protected final boolean isAdsEnabled() {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected final String getActivityTypeName() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio523053_activity_title);
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
   * with back or an outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message,
                        DialogInterface.OnClickListener clickListener,
                        DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog dialog = builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
    dialog.show();
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Lowercases the type name and adds a suffix, giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Fills the fields that onPrepareDialog shows. Without stream info only the item title is kept.
   * With it, the title gets two line separators and the stream title: "Sermon" and "Live now" give
   * "Sermon", a blank line, then "Live now". Five status lines are added: online state, current
   * and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared, so those
   * rows stay hidden.
   */
  private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
    final String sep = System.getProperty("line.separator");
    String shoutcastInfo = "";
    if ((info == null) || (info == ShoutcastInfo.empty())) {
      trackTitle = item.title;
    } else {
      StringBuilder titleBuilder = new StringBuilder();
      titleBuilder.append(item.title);
      final String infoTitle = info.getTitle();
      if (infoTitle.length() > 0)
        titleBuilder.append(sep).append(sep).append(infoTitle);
      trackTitle = titleBuilder.toString();

      StringBuilder shoutcastBuilder = new StringBuilder();
      shoutcastBuilder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
      shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
      shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
      shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
      shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
      shoutcastInfo = shoutcastBuilder.toString();
    }
    trackShoutcast = shoutcastInfo;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Called from the lookup callbacks. Clearing infoTask and pendingItem first stops a recreation
   * from restarting the lookup. The dialog work is posted to the main handler, and removeDialog
   * drops the progress dialog so the next request rebuilds it and reruns its prepare step.
   */
  private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          showTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * Both modes use the same shuffle icon and differ only in tint. Sequential uses accentColor, the
   * blended tint set by applyThemeColor; shuffle uses the full iconColor.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      final int iconResource = R.drawable.ic_shuffle_black_24dp;
      final int indicatorColor;
      switch (mode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(iconResource));
        indicatorColor = this.accentColor;
        break;
      case SHUFFLE:
        indicatorColor = iconColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Changes the mode on this screen's list and on the service's list. When both shuffle, the
   * service copies this list's shuffled order if the sizes agree or the service list is empty, so
   * the two orders match. For example, 12 shuffled items against 12 service items are copied;
   * against 10, the service reshuffles on its own. When both names refer to one instance, it
   * copies its own fresh order.
   */
  private void setShuffleMode(ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = audioService != null
                    ? audioService.getPlaylist()
                    : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        boolean reusedOrder = false;

        if (playlist != null) {
          Playlist source = playlist;
          if (source != null && source.shuffledItems != null) {
            int serviceSize = servicePlaylist.items != null ? servicePlaylist.items.size() : 0;
            if (serviceSize == 0 || source.shuffledItems.size() == serviceSize) {
              servicePlaylist.shuffledItems = new ArrayList<>(source.shuffledItems);
              reusedOrder = true;
            }
          }
        }

        if (!reusedOrder)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    // commit writes synchronously, so the mode is stored before the method returns;
    // currentShuffleMode reads it back from there.
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Menu callers pass null to change the mode without a toast.
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in iconColor, and
   * ALL_TRACKS the repeat icon in iconColor.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      final int iconResource = R.drawable.ic_repeat_black_24dp;
      final int indicatorColor;

      switch (mode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(iconResource));
        indicatorColor = this.accentColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicatorColor = iconColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(iconResource));
        indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        indicatorColor = iconColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to this list, then stores it under REPEAT_MODE, where
   * currentRepeatMode looks first.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  // True unless the URL matches the last bad response.
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * True only when the cache service is bound, the key is non-empty and a file exists at the path
   * the service gives for that key.
   */
  private boolean isCachedFile(String key) {
    return audioCacheService != null && key != null && key.length() > 0
                    && new File(audioCacheService.getFilePath(key)).exists();
  }

  /**
   * Stores the request first, because the permission result callback reads the track from
   * pendingTrackIndex. If storage writing is already granted (0 is PERMISSION_GRANTED), the sound
   * is set at once and the pending pair cleared. Otherwise a rationale dialog or a direct request
   * follows, and the answer arrives in onRequestPermissionsResult under the same request code.
   */
  private void checkStoragePermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Audio523053.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            } else {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    switch (requestCode) {
    case REQUEST_RINGTONE_PERMISSION:
      setRingtone(index, RINGTONE_RINGTONE);
      break;
    case REQUEST_NOTIFICATION_PERMISSION:
      setRingtone(index, RINGTONE_NOTIFICATION);
      break;
    case REQUEST_ALARM_PERMISSION:
      setRingtone(index, RINGTONE_ALARM);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows an explanation and, on OK, opens the system write-settings screen for this app's
   * package. The return reaches onActivityResult as REQUEST_WRITE_SETTINGS, which continues with
   * checkStoragePermission from the stored pending pair.
   */
  private void requestSettingsPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:uk.dralarix.drmylesmunroe"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface di) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, there is an item at the
   * index, the item is not a live stream, and telephony is present when a ringtone is asked for.
   * Each failure shows its own toast. Only then are the item, folder and type sent to
   * SetRingtoneService.
   */
  private void setRingtone(int index, int ringtoneType) {
    if (hasExternalStorage()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RINGTONE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three sound-type constants map to a label; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
    case RINGTONE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RINGTONE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RINGTONE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }

  /**
   * Below Android M, apps need no runtime grant to write system settings, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on devices without
   * a phone radio, gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean hasExternalStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * When bound, play hands this list to the service each time; pause and stop act on whatever the
   * service is playing. Next and previous go through the service when it plays this list.
   * Otherwise they move only the local current index and redraw the rows, without starting
   * playback.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    switch (view.getId()) {
    case R.id.play:
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
        // A list with no current track starts its first: -1 would resume whatever the service
        // has paused, even another screen's track.
        int trackIndex = (playlist != null) && (playlist.currentIndex() != -1) ? playlist.currentIndex() : 0;
        intent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(R.string.Audio523053_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio523053");
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.next:
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.prev:
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
    case R.id.indicator_shuffle:
      ShuffleMode shuffleMode = currentShuffleMode();
      switch (shuffleMode) {
      case SEQUENTIAL:
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;
      default:
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      }
      break;
    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
    case R.id.indicator_repeat:
      RepeatMode repeatMode = currentRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    }
  }

  /**
   * The saved preference wins. Because savedRepeatMode defaults to OFF, the playlist and service
   * values are reached only when getPrefs returns null. With nothing saved the result is OFF, even
   * if the playlist says ALL_TRACKS.
   */
  private RepeatMode currentRepeatMode() {
    RepeatMode repeatMode = savedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as currentRepeatMode: an unsaved mode reads as SEQUENTIAL before the playlist or
   * service is asked.
   */
  private ShuffleMode currentShuffleMode() {
    ShuffleMode shuffleMode = savedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
   */
  private RepeatMode savedRepeatMode() {
    final RepeatMode repeatMode;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      final String repeatModeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeString);
    } else {
      repeatMode = null;
    }
    return repeatMode;
  }

  private ShuffleMode savedShuffleMode() {
    final ShuffleMode shuffleMode;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      final String shuffleModeString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(shuffleModeString);
    } else {
      shuffleMode = null;
    }
    return shuffleMode;
  }

  /**
   * A named file, separate from the activity-private getPreferences file that holds the list
   * position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("uk.dralarix.drmylesmunroe.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * True when the service holds a list that is sameAs this one, whether that list is playing,
   * paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null)
                    && (playlist != null)
                    && playlist.sameAs(audioService.getPlaylist());
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Shuffle items return unhandled after changing the mode, so the base class also sees them.
   * Repeat items are handled only when a playlist exists. Goto-current-track only shows a toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio523053_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio523053");
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;
    // Prefers the service's now-playing text and current URL, even when the service plays another
    // screen's list. Without a ready service it uses this list's current track, and with neither
    // it falls back to an app name.
    case R.id.share:
      String nowPlaying = "";
      if ((audioService != null) && audioService.isReady()) {
        String audioText = audioService.getNowPlayingText();
        if ((audioText != null) && (audioText.length() > 0) && !audioText.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, audioText);
        }
        AudioItem current = audioService.getCurrentItem();
        if ((current != null) && current.hasUrl()) {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += current.url;
        }
      } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
        nowPlaying = buildNowPlayingText(playlist.getCurrent());
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppNames.get(this, currentTrackIndex));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * A base color of -1 leaves the control bar's background as it was.
   */
  @Override
  protected final void onColorsChanged(int baseColor, int iconColor) {
    if (baseColor != -1) {
      backgroundColor = baseColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(backgroundColor);
    }

    applyThemeColor(iconColor);
  }

  /**
   * With -1, the icon color comes from the toolbar theme when that attribute resolves; otherwise
   * the previous value stays. The accent is a blend of the toolbar theme and the icon color, or
   * equals the icon color when there is no such theme. Transport buttons and times take the icon
   * color and the indicators take the accent, until their update methods tint them again by mode.
   */
  private void applyThemeColor(int newColor) {
    if (newColor == -1) {
      int toolbarThemeValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeValue != 0) {
        this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, toolbarThemeValue));
      }
    } else {
      this.iconColor = newColor;
    }

    this.accentColor = this.iconColor;

    int toolbarThemeValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeValue != 0) {
      this.accentColor = ThemeUtils.blend(ThemeUtils.getTheme(this, toolbarThemeValue), this.iconColor);
    }

    final ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    final ImageView stopIcon = (ImageView)findViewById(R.id.pause);
    if (stopIcon != null)
      stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(iconColor);
    TextView currentText = (TextView)findViewById(R.id.time_current);
    if (currentText != null)
      currentText.setTextColor(iconColor);
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    final ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView)findViewById(R.id.time_total);
    if (totalText != null)
      totalText.setTextColor(iconColor);
  }

  /**
   * The playlist object travels through a static setter; the intent carries only the file name.
   * The manager answers with a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.SAVE", null, this,
                    Audio523053_PlaylistManager.class);
    saveIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Audio523053_playlist.json");
    Audio523053_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to load the saved file, passing maxAgeMillis as MAX_AGE_MILLISECS. The answer
   * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
   * resources.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.LOAD", null, this,
                    Audio523053_PlaylistManager.class);
    loadIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Audio523053_playlist.json");
    loadIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Builds a template playlist with this screen's id, current modes and class name, and hands it
   * over statically. The intent sends the ids of the four resource arrays, so the manager expands
   * them and then saves. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status collapses it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio523053_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio523053/playlist_355860_214224_523053";
    builder.expandMode = ExpandMode.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.className = getClass().getName();
    Audio523053_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523053_track_files);
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523053_track_titles);
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523053_track_descriptions);
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523053_track_types);
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME", "Audio523053_playlist.json");
    expandIntent.putExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    expandRefreshAction();
  }

  /**
   * Creates the adapter once and later only swaps its playlist, then restores the scroll position.
   * A requested auto-play starts only when the service is stopped, or paused on another list, so a
   * track paused on this list is not restarted. autoPlayTrack is reset whether or not it played.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                      playlist, R.layout.audio_list_row_audio523053));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();

    if ((this.playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isSame = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame))
          playTrack(0);
      } else {
        return;
      }

      autoPlayPending = false;
    }
  }

  // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
  private void setPlaylistIndex(Playlist playlist) {
    // When the service list matches this.playlist, the index is left alone. Otherwise the new list
    // must be sameAs the service's, or the method returns without handing it over and another
    // screen's playback is untouched. With no service list, the new one is handed over directly.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isLogging();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.sameAs(playlist)) {
            return;
          }
          // The service list's own index is trusted only when its item is the service's current
          // item. Otherwise the current item is looked up in the new list, first as an item and
          // then by URL. An index that fails isValidIndex is not applied.
          int currentIndex = servicePlaylist.currentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              currentIndex = playlist.indexOf(current);
              if (currentIndex == -1) {
                currentIndex = playlist.indexOfUrl(current.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
    }
  }

  /**
   * Stores the first fully visible row (0 when there is none), plus the list's player state and
   * current index, in this activity's private preferences.
   */
  private void saveListPosition() {
    if (layoutManager == null)
      return;

    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (firstVisible == RecyclerView.NO_POSITION) {
      firstVisible = 0;
    }
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.currentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Only the scroll index is read back, and it is 0 when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      final int index = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Back from the system write-settings screen. With the grant now present, the saved request
   * continues to the storage step; without it, the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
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
  public final void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getString(R.string.Audio523053_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio523053");
  }

  /**
   * Inflates the controls, wires the buttons, restores dialog and menu state, then either builds
   * the playlist from resources or asks the manager for it. No audio starts here; binding and
   * auto-play happen from onStart and the connection callback.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio523053_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      viewStub.setInflatedId(View.NO_ID);

      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The list uses a fixed size and a vertical LinearLayoutManager, which saveListPosition and
    // restoreListPosition query.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;

    // A pending lookup also counts as restoring, which can make the playlist load below pass a
    // maximum age of 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        restoringTrackInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested. A recreated activity does not read it again, so it does
      // not restart the track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // With the manager idle, an expandable list is loaded with a maximum age of one day
    // (86,400,000 ms), or 0 while a track info dialog is shown or being restored. A plain list is
    // built directly from the four resource arrays. With the manager busy, its broadcast arrives
    // once onStart registers the receiver.
    if (!Audio523053_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                      R.array.Audio523053_track_types,
                      R.array.Audio523053_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        final long day = 60L * 60L * 24L * 1000L;
        final long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
                        ? day
                        : 0;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio523053/playlist_355860_214224_523053";
        Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                    R.array.Audio523053_track_files,
                    R.array.Audio523053_track_titles,
                    R.array.Audio523053_track_descriptions,
                    R.array.Audio523053_track_types);
        tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = currentShuffleMode();
        tracksBuilder.repeatMode = currentRepeatMode();
        tracksBuilder.className = getClass().getName();
        playlist = tracksBuilder.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes expandability; a recreated activity keeps the restored
      // flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523053_track_types,
                        R.array.Audio523053_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio523053_PlaylistManager.isExpanding(this))
        expandRefreshAction();
    }

    // Volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadBanner(this, adLayout, AdIds.BannerPlacement.CONTENT);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      rotation = d.getRotation();
    }

    // -1 asks applyThemeColor to derive the icon color from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * The group id encodes the action and the item id carries the track index, which
   * onContextItemSelected reads back. The track-info entry needs a non-null item, and the ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if ((playlist == null) || !playlist.isValidIndex(index))
      return;

    AudioItem item = playlist.getItem(index);

    if (item != null) {
      menu.setHeaderTitle(item.title);

      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (showRingtoneOption && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationOption) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmOption) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareOption) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The info view is inflated once and kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt
   * after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
    break;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the lookup and removes the dialog, so the next request rebuilds it and
      // reruns its prepare step.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
    break;
    default:
      dialog = super.onCreateDialog(id);
    break;
    }
    return dialog;
  }

  /**
   * Runs before each showing. For track info, the artist, album, year, stream and description
   * groups (heading, divider, text) each show only when their field is non-empty. The
   * description's saved scroll is restored after layout has run. For the progress dialog, it
   * starts the lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleField = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleField != null)
          titleField.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (artistLabel != null)
            artistLabel.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistField != null) {
            artistField.setText(trackArtist);
            artistField.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistLabel != null)
            artistLabel.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistField != null)
            artistField.setVisibility(View.GONE);
        }

        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (albumLabel != null)
            albumLabel.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumField != null) {
            albumField.setText(trackAlbum);
            albumField.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumLabel != null)
            albumLabel.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumField != null)
            albumField.setVisibility(View.GONE);
        }

        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (yearLabel != null)
            yearLabel.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearField != null) {
            yearField.setText(trackYear);
            yearField.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearLabel != null)
            yearLabel.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearField != null)
            yearField.setVisibility(View.GONE);
        }

        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (shoutcastLabel != null)
            shoutcastLabel.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastField != null) {
            shoutcastField.setText(trackShoutcast);
            shoutcastField.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastLabel != null)
            shoutcastLabel.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastField != null)
            shoutcastField.setVisibility(View.GONE);
        }

        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0)) {
          if (descriptionLabel != null)
            descriptionLabel.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionField != null) {
            descriptionField.setText(trackDescription);
            descriptionField.setVisibility(View.VISIBLE);

            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              final ScrollView scroll = scrollView;
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionLabel != null)
            descriptionLabel.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionField != null)
            descriptionField.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      if (pendingItem != null) {
        final AudioItem item = pendingItem;
        // Live streams get a network status lookup, unless their URL last gave a bad response;
        // then the dialog opens with empty info. Other items get a metadata lookup whose result is
        // used only to open the dialog.
        if (item.source.isLive()) {
          if (isNewUrl(item.url)) {
            pendingItem = item;
            ShoutcastInfoTask.Callbacks callbacks = new ShoutcastInfoTask.Callbacks() {
              public void onResponse(final ShoutcastInfo info) {
                showTrackInfoDialog(item, info);
              }

              public void onBadResponse(String url) {
                lastBadUrl = url;
              }
            };
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callbacks);
            infoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.url});
          } else {
            showTrackInfoDialog(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          MetadataInfoTask.Callbacks callbacks = new MetadataInfoTask.Callbacks() {
            public void onResponse(final AudioSubtype subtype, Metadata metadata) {
              showTrackInfoDialog(item, ShoutcastInfo.empty());
            }
          };

          if (item.isAsset()) {
            AssetMetadataInfoTask assetTask = new AssetMetadataInfoTask(callbacks);
            infoTask = assetTask;
            try {
              String itemUrl = item.url;
              String folder = playlist.folder;
              // Asset paths are joined to the playlist folder: folder "audio" and url "a.mp3" give
              // "audio/a.mp3". An empty or null folder leaves the url as it is.
              String absolutePath = (folder == null) || "".equals(folder)
                              ? itemUrl
                              : folder + "/" + itemUrl;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(absolutePath)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new AssetInfoErrorRunnable(this, item));
              }
            }
          } else {
            MetadataInfoTask metadataTask = new MetadataInfoTask(callbacks);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{item.url});
          }
        }

      } else {
        // With nothing to fetch, the progress dialog is removed on a later pass of the main loop.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Keeps the refresh item so expandRefreshAction and collapseRefreshAction can drive it, and
   * replays an expansion asked for before the menu existed. Ends with the base class's
   * two-argument variant.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending)
        expandRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes. Any repeat mode
   * other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu submenu = shuffleModeItem.getSubMenu();
      if (submenu != null) {
        ShuffleMode shuffleMode = currentShuffleMode();
        int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu submenu = repeatModeItem.getSubMenu();
      if (submenu != null) {
        int itemId = R.id.repeat_mode_off;
        RepeatMode repeatMode = currentRepeatMode();
        switch (repeatMode) {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item id is the track index, and -1 goes to the base class. Groups 1 to 3 ask
   * canWriteSettings first and request the settings grant when it is missing. Group 6 queues the
   * info lookup; 12 downloads, and 11 downloads and then plays. Group 13 cancels a download and 19
   * deletes the cached file. Groups 16 and 17 pause and stop, and 18 resets the track to zero.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int trackIndex = menuItem.getItemId();
    if (trackIndex != -1) {
      switch (menuItem.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            pendingItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 1:
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            checkStoragePermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
          }
        }
        break;
      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            checkStoragePermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
          }
        }
        break;
      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            checkStoragePermission(REQUEST_ALARM_PERMISSION, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_ALARM_PERMISSION, trackIndex);
          }
        }
        break;
      case 4:
        if (showShareOption) {
          final Intent shareIntent;
          if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null) {
              String text = buildNowPlayingText(current);

              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppNames.get(this, currentTrackIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          // Only downloadable, non-live items are downloaded, either through the bound cache
          // service or by an intent that starts it.
          if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
            final Intent intent;
            if (audioCacheService == null) {
              intent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", item.url);
              intent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.downloadFile(item.url);
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio523053_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio523053");
        break;
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // Builds a PLAY intent to AudioService, wrapped in a PendingIntent that is handed to
            // the cache service with the download, so playback can begin without this activity. It
            // carries the track index, playlist id, manager action prefix, title, and a
            // PendingIntent that reloads the saved playlist. Fresh request codes from
            // RequestCodes.next keep the two PendingIntents from matching existing ones, since
            // extras are not part of PendingIntent matching.
            if (item.isDownloadable() && !item.source.isLive()) {
              int requestCode = RequestCodes.next();
              final Playlist currentPlaylist = playlist;
              final String title = item.title;
              Intent requestIntent = new Intent("uk.dralarix.drmylesmunroe.audio.action.PLAY", null, this,
                      AudioService.class);
              requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", trackIndex);
              requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYLIST_ID", currentPlaylist.id);
              requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYLIST_MANAGER_PREFIX", Audio523053_PlaylistManager.getActionPrefix());
              if ((title != null) && !title.isEmpty())
                requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.TITLE", title);
              Intent loadPlaylistIntent = Audio523053_PlaylistManager.createLoadIntent(this, "Audio523053_playlist.json");
              requestIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
              final PendingIntent playRequest = PendingIntent.getService(this, requestCode, requestIntent, 0);
              if (playRequest == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              } else {
                if (audioCacheService != null) {
                  audioCacheService.download(item.url, false, true, playRequest);
                } else {
                  final Intent downloadIntent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", item.url);
                  downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("uk.dralarix.drmylesmunroe.extra.AUTOPLAY_INTENT", playRequest);
                  startService(downloadIntent);
                }

                getEventName();
                getString(R.string.Audio523053_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio523053");
              }
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
            audioCacheService.cancelDownload(item.url);
        }
        break;
      case 16:
        if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
                          audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this,
                          audioService.getClass());
          startService(intent);
        }
        break;
      // When the service plays this list and the track is playable, it seeks to 0 and resets the
      // cached size. Otherwise only the size is reset, and only when the cache service is bound.
      // Either change redraws the rows.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean needsRefresh = false;

          if (playlist.sameAs(audioService.getPlaylist())
                          && playlist.isPlayable(trackIndex)) {
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

            needsRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
            needsRefresh = true;
          }

          if (needsRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (audioCacheService == null) {
              Intent intent = new Intent("uk.dralarix.drmylesmunroe.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.drmylesmunroe.extra.FROM_URI", item.url);
              startService(intent);
            } else {
              audioCacheService.deleteCachedFile(item.url);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }

      return true;
    } else {
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Cancels the lookup so its callback does not open a dialog on this destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * grantResults[0] == 0 is PERMISSION_GRANTED. An empty result array, as for an interrupted
   * request, counts as refused. The pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case REQUEST_RINGTONE_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        // The sound type comes from the request code.
        setRingtone(pendingTrackIndex, RINGTONE_RINGTONE);
      }
      break;
    case REQUEST_NOTIFICATION_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtone(pendingTrackIndex, RINGTONE_NOTIFICATION);
      }
      break;
    case REQUEST_ALARM_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtone(pendingTrackIndex, RINGTONE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The keys match the reads in onCreate. The info dialog's scroll is taken from the live view so
   * it survives recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Builds "title (album, artist, year) url" from the parts present. Title "Faith" with artist
   * "Speaker" gives "Faith (Speaker)" and then the URL. With no title only the URL is used, and it
   * is wrapped in the listening_to text. With neither the result is empty.
   */
  private String buildNowPlayingText(AudioItem current) {
    String text = "";
    if (current != null) {
      String title = current.title;
      if ((title != null) && (title.length() > 0)) {
        String album = current.album;
        String artist = current.artist;
        String year = current.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Album, artist and year are joined by ", " in that order. Album "Series" and year "1999"
        // without an artist give "Series, 1999" inside the parentheses.
        if (hasAlbum || hasArtist || hasYear) {
          String details = "";
          details += title;
          details += " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          details += ")";
          title = details;
        }

        if (current.hasUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += current.url;
        }

        text = title;
      } else {
        String uri = current.url;
        if ((uri != null) && (uri.length() > 0)) {
          text = current.url;
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Saves the scroll position while the list is still laid out.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    wasRetained = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    wasRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds with a START intent and BIND_AUTO_CREATE, which creates the service if needed. It
   * registers the three local receivers, each behind a null check so a second onStart does not
   * register them twice. refreshPlaybackUi then redraws from whatever service reference is held,
   * and the connection callback redraws again once bound.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent prepareIntent = new Intent("uk.dralarix.drmylesmunroe.audio.action.START", null,
                      this, AudioService.class);
      prepareIntent.putExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 0);
      bindService(prepareIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.drmylesmunroe.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.drmylesmunroe.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.drmylesmunroe.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.drmylesmunroe.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_SET");
      filter.addAction("uk.dralarix.drmylesmunroe.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Audio523053.SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Audio523053.PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable list, reruns the expansion when the manager last reported EXPANDED, or
    // reloads with a one-day maximum age when it last reported SAVED.
    if (playlistExpandable) {
      AdBannerLoader.reload();
      PlaylistStatus readPlaylistResponse = Audio523053_PlaylistManager.readStatus(this);
      if (readPlaylistResponse == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      final long day = 60L * 60L * 24L * 1000L;
      if (readPlaylistResponse == PlaylistStatus.SAVED) {
        loadPlaylist(day);
      }
    }
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, then unbinds and
   * unregisters the three receivers registered in onStart. Dropping the title and seek bar
   * references makes the next refresh look them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio523053_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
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

    trackTitleView = null;
    seekBar = null;

    collapseRefreshAction();
  }

  /**
   * statusText keeps the text even when the view is missing, and it is saved in the instance
   * state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  // Stops the blinking and leaves the current time visible.
  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resets the seek bar and current time without touching the total time or the title.
   */
  private void resetSeekUi() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (timeTotalView == null)
      timeTotalView = (TextView)findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(text);
  }

  /**
   * The pause button shows only while the service plays this list; otherwise play shows. When both
   * buttons exist, exactly one of them is visible after each call.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    final boolean play = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the local index first, so it moves even without a service. The item comes from the
   * adapter at the same position. With no item or no service, nothing is sent. When not yet bound,
   * the same intent is used to bind, and the connection callback refreshes the controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
                      audioService.getClass());
      intent.putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", index);
      startService(intent);

      // Nulling the title view makes setTrackTitle look it up again.
      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"uk.dralarix.drmylesmunroe.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "uk.dralarix.drmylesmunroe.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's load, expand and error results to this screen.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is swapped, so it compares the service with the previous list.
        // An absent service list also counts as true.
        boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().sameAs(playlist));

        RepeatMode repeatMode = currentRepeatMode();
        ShuffleMode shuffleMode = currentShuffleMode();

        Playlist servicePlaylist = Audio523053_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null) {
          // The current preference modes override the ones stored with the loaded list, and the
          // index is synced from the service before the rows are drawn. The loaded list is then
          // saved back at once.
          playlist = servicePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistIndex(playlist);

          refreshList();

          updateShuffleIndicator(currentShuffleMode());
          updateRepeatIndicator(currentRepeatMode());
          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
                          && audioService.getState() == PlayerState.Paused) {
            if (blinker != null)
              blinker.start();
          }
        }
      } else if ("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved was usable, so the list is built by expansion from the resource arrays.
        expandPlaylist();
      } else if ("uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, except for saving, because the expansion was asked to save. The
        // refresh progress is collapsed even if no playlist came back.
        boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().sameAs(playlist));

        RepeatMode repeatMode = currentRepeatMode();
        ShuffleMode shuffleMode = currentShuffleMode();

        Playlist servicePlaylist = Audio523053_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null) {
          playlist = servicePlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistIndex(playlist);

          refreshList();

          updateShuffleIndicator(currentShuffleMode());
          updateRepeatIndicator(currentRepeatMode());

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        collapseRefreshAction();
      } else if (!"uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                      && "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, collapsing the refresh progress. valueOf throws for
        // a name outside PlaylistStatus.
        String status = intent.getStringExtra("uk.dralarix.drmylesmunroe.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus code = PlaylistStatus.valueOf(status);
          switch (code) {
          case ERROR_EXPANDING:
            collapseRefreshAction();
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
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies the service's broadcasts to the controls, but only while the service plays this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("uk.dralarix.drmylesmunroe.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.STATE");
        intent.getIntExtra("uk.dralarix.drmylesmunroe.extra.PLAYER_TYPE", 0);
        switch (PlayerState.valueOf(stateName)) {
        // Preparing already shows the pause button and resets the time, so the controls switch
        // before audio starts.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // Paused keeps the time on screen and makes it blink.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.start();
        break;
        // Stopped resets the seek bar and clears the title unless it already reads "no track".
        case Stopped:
          resetSeekUi();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
        break;
        default:
        break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("uk.dralarix.drmylesmunroe.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("uk.dralarix.drmylesmunroe.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("uk.dralarix.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.NOW_PLAYING_TEXT");
        // An empty text shows "no track". A non-empty one is blanked while the service is stopped
        // and the title is not "no track".
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
                        && (audioService.getState() == PlayerState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if (!"uk.dralarix.drmylesmunroe.broadcast.TRACK_CHANGED".equals(action)
                      && "uk.dralarix.drmylesmunroe.broadcast.ERROR".equals(action)) {
        // Only ERROR changes the title here, and only when a message is given; TRACK_CHANGED has
        // no branch of its own.
        String errorMessage = intent.getStringExtra("uk.dralarix.drmylesmunroe.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  // Brings the cache entries of the playlist's tracks in line with the files and the player's state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio523053 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean cacheChanged = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean wifi = NetworkUtils.isWifi();
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean listeningToPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // When the service plays another list, each track is compared against AudioItem.empty()
          // as the current item.
          AudioItem currentItem = listeningToPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          // The loop checks isCancelled on each pass, so onStop's cancel ends it between tracks.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.url;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.audioCacheService.hasItem(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                if (cacheItem.keep) {
                  if (!(wifi && activity.isCachedFile(cacheItem.key))) {
                    activity.audioCacheService.setItemFlag(itemUri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (wifi && activity.isCachedFile(cacheItem.key)) {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                  }
                  cacheChanged = true;
                }

                CacheItem.Status status = cacheItem.status;
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.audioCacheService.downloadFile(item.url);
                  }
                } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                              && (!listeningToPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                  cacheChanged = true;
                }
              }

              if (listeningToPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                  }
                  cacheChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without the service, only the keep-flag and downloaded pass runs.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.url;

              if (activity.audioCacheService.hasItem(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                if (cacheItem.keep) {
                  if (!(wifi && activity.isCachedFile(cacheItem.key))) {
                    activity.audioCacheService.setItemFlag(itemUri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (wifi && activity.isCachedFile(cacheItem.key)) {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                  }
                  cacheChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Autoboxed to Boolean for onPostExecute.
      return cacheChanged;
    }

    /**
     * Redraws only when the task was not cancelled and some entry changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean)result;
      if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }

  }

}
