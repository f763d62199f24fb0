/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to other components through broadcasts. Each step is recorded with
 * setStatus, both in memory and in shared preferences, so other code can poll it through
 * readStatus. A load reads a stored header, rejects the playlist if it is too old, and then reads
 * it; an expand builds a new playlist from string-array resources around the current one and can
 * save it afterwards; a save writes the current playlist through a store. The resulting playlist
 * is kept in a static field, and cancel requests are handled in onStartCommand on the main thread
 * so they can reach work already running.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio280983_PlaylistManager extends IntentService {

    /**
     * Request actions; ACTION_CANCEL is acted on in onStartCommand, and the other three are
     * handled in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.CANCEL";

    /**
     * Result actions broadcast to receivers; every failure or cancellation goes out as
     * ACTION_ERROR with the status name attached.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts, so senders and receivers must use these exact
     * constants.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key under which setStatus persists the status name for readStatus.
     */
    private static final String PREF_FILE_PLAYLISTMANAGER = "com.mivorio.dev672015.app766604.Audio280983.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is what a later expand or
     * save works on.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one cancel every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio280983_PlaylistManager() {
        // Names the worker thread that onHandleIntent runs on.
        super("Audio280983_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        //  Cancel any pending store operation unless we're saving
        if (status != PlaylistStatus.SAVING) {
            // Setting the store state to CANCELLED is how the store is told to stop; this is
            // skipped while the status is SAVING, so a save in progress runs on.
            if ((store != null) && (store.isReading() || store.isWriting())) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }

        //  Tell the expander to stop its work
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled whenever it is running or pending, whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the store and expander
                // cancellation checks.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on for queuing; onHandleIntent ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            //  A load request
            setStatus(PlaylistStatus.LOADING);

            //  The filename of the playlist to load
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            //  The maximum age of the existing playlist before it is considered stale
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            //  Attempt to load the requested playlist. NB This is a blocking operation,
            //  so we're running on a separate thread, but still need to determine if we've been
            //  cancelled, in which case we don't try to send the "loaded" broadcast
            final Playlist playlist;
            // An empty or missing filename fails before any store is created; the maxAge default
            // is 24 * 60 * 60 * 1000 = 86,400,000 ms, and a value of 0 or less disables the age
            // check in loadPlaylist.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }


            // The expander field can be left over from an earlier expand in this instance, so a
            // cancelled expand also makes this load report CANCELLED_LOADING.
            if (cancelled || ((store != null) && store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            } else if (playlist != null) {
                //  Loaded an existing playlist which we consider fresh

                //  Let interested parties know the playlist has been successfully loaded
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio280983_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers can fetch the
                    // playlist with getCurrentPlaylist; the status stays FRESH as set in
                    // loadPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio280983_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // The playlist couldn't be loaded, or is too old
                final Intent broadcastIntent = new Intent();
                // Sent for a stale, missing or unreadable file, and also when readPlaylist
                // returned null.
                broadcastIntent.setAction(Audio280983_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if
                // readPlaylist returned null.
                broadcastIntent.putExtra(Audio280983_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audio280983_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            //  An explicit expand request

            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the shared field; its id is kept so error broadcasts can name the
            // playlist being expanded.
            final Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            final String currentPlaylistId = (playlist != null) ? playlist.id : null;
            if (playlist != null) {

                //  Determine the resource IDs of the arrays defining the series of file URIs
                //  to expand
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource id defaults to 0 when the extra is missing, so callers must supply
                // all four arrays for getStringArray to find them.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test: with the save flag true, savePlaylist then
                // gets null and reports ERROR_SAVING after the EXPANDED broadcast has already gone
                // out.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancel that came in earlier skips
                // the expansion entirely.
                if (cancelled) {
                    //  Cancelled before expansion started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {

                        //  Initialize the PlaylistExpander
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] uris = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The new playlist takes the current one's id, title, artist, image,
                            // album and genre.
                            expander.artist = playlist.artist;
                            expander.imageUri = playlist.imageUri;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;

                            //  Finally, call the time consuming expand() method
                            newPlaylist = expander.expand(uris, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation is checked first, so a result produced by a cancelled expander is
                // thrown away.
                if ((expander != null) && expander.isCancelled()) {
                    //  We were cancelled during expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                } else if (newPlaylist != null) {
                    //  Properly expanded

                    setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio280983_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before receivers are told
                        // about it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(Audio280983_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }


                    if (saveAfterExpanding) {
                        // Saving in the same worker call moves the status from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    //  Didn't expand properly
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
            } else {
                //  No current playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Expanding needs a playlist that was loaded or set earlier.
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            //  An explicit save request

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //  Ignored in this context since we handle ACTION_CANCEL
            //  requests in onStartCommand
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a missing or empty filename fails with no store created, and the
        // error broadcast carries the filename if there is one.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so cancel requests can reach it; onDestroy leaves it alone
            // because the status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    // On an IOException the SAVED status and broadcast are skipped and an error is
                    // sent instead.
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller sets the status first; every
     * call site does this.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Returns the playlist only when its header is readable, recent enough and the body is read;
     * in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the header read, so time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                store.readHeader(this, filename);
                // If the store is cancelled or has failed without throwing, null is returned; a
                // failure stores ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp written 25 hours ago, age is
                    // 90,000,000, which is over the limit, so STALE is returned; a timestamp in
                    // the future gives a negative age and is also treated as stale.
                    long age = now - store.timestamp;
                    if (maxAge > 0) {
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void setStatus(final PlaylistStatus status) {
        // commit writes the preference synchronously, so a readStatus called right after this
        // returns sees the new value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_PLAYLISTMANAGER, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Falls back to UNKNOWN when no status has been stored yet; a stored value is always a
        // PlaylistStatus name because setStatus writes only those.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_PLAYLISTMANAGER, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the persisted status, so they reflect the last recorded step even
        // after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later expand or save will use, without a
        // load.
        currentPlaylist = playlist;
    }
}
