/*
 * Runs playlist work one request at a time on a background queue, each requested by an Intent
 * action: loading a saved playlist file, expanding the current playlist with tracks from
 * string-array resources, and saving it back. Every step records a PlaylistStatus twice: in a
 * field, and in private shared preferences so the static helpers can report progress to other
 * components. Each outcome goes out as a local broadcast carrying the file id and/or playlist id.
 * A loaded or expanded playlist becomes the static current playlist, which expand and save then
 * read, so a load or setCurrentPlaylist normally comes first. A cancel intent is acted on in
 * onStartCommand before queueing, and it flags whichever file or builder is in use.
 */
package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184720_PlaylistManager extends IntentService
{
    // <editor-fold desc="//-------------------- Constants --------------------//">

    private static final String ACTION_PREFIX = "uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.";
    /**
     * This is the prefix without its trailing dot, so the preferences file is named
     * "uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.replaceAll( "\\.$", "" );


    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expand reads currentPlaylist plus four resource ids, save writes currentPlaylist under the
     * given file id, and cancel is acted on in onStartCommand rather than on the worker thread.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    // TODO: Broadcast only the *playlist's* status and errors.  (Or send the name of the expander's playlist back with expander status and errors.)
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status left by loading, and ERROR carries whatever status was set
     * just before it was sent.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extra names
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILE_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_FILE_AGE = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four resource ids name string arrays that expansion hands to the builder as files,
     * titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.STATUS";

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Private' Static Variables --------------------//">

    private static Playlist    currentPlaylist;

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Private' Member Variables --------------------//">

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader during a load and the writer during a save. It is volatile because
     * onStartCommand and onDestroy run on the main thread and mark it cancelled while the worker
     * thread is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent, from the main thread; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean                cancelled;

    /**
     * Created in onCreate and used by every broadcast, so it must exist before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Public' Methods --------------------//">

    public Radio184720_PlaylistManager()
    {
        super( "Radio184720_PlaylistManager" );
    }

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Package' Utility Methods --------------------//">

    // TODO: Expand these methods to return clones of private members?

    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        // UNKNOWN is returned until a status has been stored; after that the stored enum name is
        // parsed back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    static Intent createLoadIntent( Context context, String fileId )
    {
        // A max age of 0 disables the staleness check, so an old file still loads; without this
        // extra, onHandleIntent would apply a one-day default.
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio184720_PlaylistManager.class );
        intent.putExtra( EXTRA_FILE_ID, fileId );
        intent.putExtra( EXTRA_MAX_FILE_AGE, 0L );

        return intent;
    }

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Protected' Android Lifecycle Methods --------------------//">

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy()
    {
        // A pending or running load is marked cancelled so the worker stops. While SAVING, the
        // same field holds the writer and is left to finish.
        if( status != PlaylistStatus.SAVING && // Don't cancel saving, if it's in progress.
                playlistFile != null &&
                ( playlistFile.isPending() || playlistFile.isRunning() ) )
        {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;  // Cancel.
        }

        if( expander != null &&
                ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                // Set first so that isLoadingOrExpanding is true for the whole request, even if
                // the id turns out to be empty.
                setStatus( PlaylistStatus.LOADING );

                String fileId = intent.getStringExtra( EXTRA_FILE_ID );
                // 86400000 ms is 24 hours. A file older than this, or dated in the future, comes
                // back as STALE with no playlist.
                final long maxFileAge = intent.getLongExtra( EXTRA_MAX_FILE_AGE, 86400000L );
                if( fileId == null || "".equals( fileId ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileId, null );
                }
                else
                {
                    Playlist playlist = loadPlaylist( fileId, maxFileAge );

                    // Checked after the load returns because a cancel can arrive from the main
                    // thread at any point during it. A cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if( cancelled ||
                            ( playlistFile != null && playlistFile.isCancelled() ) ||
                            ( expander != null && expander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileId, null );
                    }
                    else
                    {
                        // Broadcast the load status.
                        if( playlist != null )
                        {
                            if( playlist != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Published before the broadcast so a receiver calling
                                // getCurrentPlaylist sees this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra( EXTRA_FILE_ID, fileId );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Carries the status loadPlaylist left behind (for example STALE or
                            // NOT_FOUND) so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILE_ID, fileId );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                }
            }

            else if( ACTION_EXPAND.equals( action ) )
            {
                // Expansion starts from the static current playlist. If there is none,
                // ERROR_EXPANDING is broadcast with no ids.
                setStatus( PlaylistStatus.EXPANDING );

                Playlist unexpanded = currentPlaylist;
                if( unexpanded != null )
                {
                    Playlist expanded = null;

                    String playlistId = unexpanded.id;
                    // TODO: Build a single object with these params instead of passing them individually. (e.g. use Bundle?  Pass in a ResId instead?).
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String fileId = intent.getStringExtra( EXTRA_FILE_ID );
                    // Saving after expansion needs both the flag and a file id that is not empty;
                    // savePlaylist separately rejects a null id.
                    boolean saveAfterExpanding = ! "".equals( fileId ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, unexpanded.id );
                    }
                    else if( unexpanded != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            // TODO: Pass in listener for expansion progress.
                            expander = new Playlist.PlaylistBuilder( unexpanded.id, unexpanded.title );
                            if( expander != null )
                            {
                                // All four arrays come from this app's resources by id and are
                                // passed to addTracks together.
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );

                                // Copying the metadata keeps the expanded playlist's description,
                                // version, image and update time equal to the unexpanded one's.
                                expander.description = unexpanded.description;
                                expander.version = unexpanded.version;
                                expander.imageUrl = unexpanded.imageUrl;
                                expander.lastUpdated = unexpanded.lastUpdated;

                                expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand or onDestroy while build
                    // runs, so cancellation is checked before the result is used.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        if( expanded != null )
                        {
                            setStatus( PlaylistStatus.EXPANDED );

                            // AudioService is told of the expansion before any broadcast receiver
                            // hears of it.
                            AudioService.onPlaylistExpanded( expanded );

                            // Broadcast the expansion status.
                            if( expanded != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Replaced before the broadcast so receivers reading
                                // getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
                                broadcastManager.sendBroadcast( broadcastIntent );
                            }

                            // Saving runs on this same worker thread after the broadcast, so the
                            // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if( saveAfterExpanding )
                            {
                                savePlaylist( expanded, fileId );
                            }
                        }
                        else if( ! cancelled )
                        {
                            // A null result while cancelled stays silent; a null result otherwise
                            // is reported as an expansion error.
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            else if( ACTION_SAVE.equals( action ) )
            {
                // savePlaylist sets SAVING again and turns a null playlist or an empty id into
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlistToSave = currentPlaylist;
                String fileId = intent.getStringExtra( EXTRA_FILE_ID );

                savePlaylist( playlistToSave, fileId );
            }

            else if( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) )
            {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancelling takes effect while an earlier intent is still being handled.
                cancelled = true;

                if( playlistFile != null )
                {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if( expander != null )
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancellation for anything still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }

    // </editor-fold>


    // <editor-fold desc="//-------------------- 'Private' Utility Methods --------------------//">

    private void setStatus( PlaylistStatus status )
    {
        // The field feeds broadcast extras, and the stored copy feeds readStatus in other
        // components.
        this.status = status;

        saveStatus( "STATUS", status );
    }


    private void broadcastError( String fileId, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Reads the status field, so callers must set the failing status before calling this.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( fileId != null )
        {
            broadcastIntent.putExtra( EXTRA_FILE_ID, fileId );
        }
        if( playlistId != null )
        {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( broadcastIntent );
    }


    private void broadcastPlaylistSaved( String fileId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILE_ID, fileId );
        broadcastManager.sendBroadcast( broadcastIntent );
    }


    private void saveStatus( String key, PlaylistStatus status )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( key, status.name() );
                // commit writes synchronously on the worker thread, so a readStatus right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }


    private Playlist loadPlaylist( String fileId, long maxFileAge )
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if( playlistFile != null )
        {
            try
            {
                // Taken before reading so that the time the read itself takes does not count
                // toward the file's age.
                final long millisecsBeforeLoading = System.currentTimeMillis();

                playlistFile.read( this, fileId );

                // A cancelled or failed read returns null and leaves the status at LOADING.
                if( ! playlistFile.isCancelled() &&
                    ! playlistFile.hasFailed() )
                {
                    final long fileAgeInMillisecs = millisecsBeforeLoading - playlistFile.timestamp;
                    // Example: with maxFileAge 86400000 and a file stamped 90000000 ms before
                    // loading began, the age exceeds the limit, so the status is STALE and no
                    // playlist is built. A negative age means the timestamp is ahead of the clock,
                    // which is also STALE.
                    if( maxFileAge > 0 && ( fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxFileAge ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = playlistFile.toPlaylist( this );

                        setStatus( PlaylistStatus.FRESH );

                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }


    private void savePlaylist( Playlist playlist, String fileId )
    {
        boolean playlistSaved = false;
        if( playlist != null &&
                fileId != null && ! "".equals( fileId ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces any loader in the field, so onDestroy sees the writer and, with status
            // SAVING, leaves it running.
            playlistFile = new Playlist.PlaylistFile( playlist );
            if( playlistFile != null )
            {
                try
                {
                    playlistFile.write( this, fileId );

                    playlistSaved = true;

                    // SAVED and the broadcast happen only after write returns without an
                    // exception.
                    setStatus( PlaylistStatus.SAVED );

                    broadcastPlaylistSaved( fileId );
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                    playlistSaved = false;
                }
            }
        }
        // One failure path covers a null playlist, a null or empty id, and a write error.
        if( ! playlistSaved )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileId, null );
        }
    }

    // </editor-fold>
}
