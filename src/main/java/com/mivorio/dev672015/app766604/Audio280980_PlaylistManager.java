/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast. It also saves a PlaylistStatus value in private
 * shared preferences, so other components can query it through the static getStatus, isLoading,
 * isExpanding and isSaving helpers. A load reads the stored header first and reads the full
 * playlist only when the file's timestamp is within the allowed age. The loaded playlist is kept
 * in a static field that expand and save then work on. A CANCEL intent is handled in
 * onStartCommand on the calling thread, where it flags the running store or expander.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280980_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.SAVE";
    /**
     * Default maximum age of 86400000 ms (24 hours), kept as a string and parsed with
     * Long.parseLong when a LOAD intent has no max-age extra.
     */
    private static final String DEFAULT_MAX_AGE_MILLISECS = "86400000";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String TAG = "Audio280980_PlaylistManager";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preferences file that holds only the STATUS key, so the status outlives this service
     * instance and can be read through any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Store used by the current load or save; volatile because onStartCommand and onDestroy set
     * its state to CANCELLED from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared across the app through the static accessors; it is replaced on a successful
     * load or expand and read by SAVE and EXPAND requests.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio280980_PlaylistManager() {
        super(TAG);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the header reads cleanly and the file is fresh enough.
     * Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING); if the header read was cancelled, status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;

        loadTask = new Playlist.PlaylistStore();
        if (loadTask != null) {
            try {
                // check age of file
                long now = System.currentTimeMillis();
                long age;
                loadTask.readHeader(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Age is measured from the timestamp that readHeader just filled in from the
                    // stored header.
                    age = now - loadTask.timestamp;
                    // A max age of zero or less turns the age check off, and a negative age (a
                    // timestamp in the future) also counts as stale. For example, with the
                    // 86400000 default, a file saved 90000000 ms ago is reported STALE and its
                    // body is never read.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the persisted status rather than the field, so it reflects the last status committed
     * by any instance of this service; returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Moves status to SAVING and then to SAVED or ERROR_SAVING. A null playlist or a null or empty
     * filename fails at once without touching storage. Success sends BROADCAST_PLAYLIST_SAVED with
     * the filename, and failures go through broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loadTask means a CANCEL or onDestroy during the save acts on this store,
            // although onDestroy leaves it alone while status is SAVING.
            loadTask = new Playlist.PlaylistStore(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio280980_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio280980_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Commits synchronously, so a getStatus call made right afterwards sees the new value. It must
     * run before any broadcast that reports status, because broadcastError reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // save the status to shared prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one to be absent.
     */
    private void broadcastError(String filename, String id) {
        // broadcast an error has occurred and include the filename
        Intent broadcast = new Intent();
        broadcast.setAction(Audio280980_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio280980_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio280980_PlaylistManager.EXTRA_FILENAME, filename);
        if (id != null)
            broadcast.putExtra(Audio280980_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts both as loading and as saving (see isSaving), so an expand shows as busy to
     * callers waiting on either.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop a running load, but let a save finish
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null)
                if (loadTask.isReading() || loadTask.isWriting())
                    loadTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        // The expander is cancelled whatever the status, even while a save after expanding is
        // underway.
        if (expandTask != null)
            if (expandTask.isPending() || expandTask.isRunning())
                expandTask.cancel();

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread and branches on the action. Each branch
     * sets status first, so the persisted state shows the request as in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default; a value of 0 or less disables
                // the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(DEFAULT_MAX_AGE_MILLISECS));

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes priority over any result: even a playlist that was read
                    // successfully is neither stored nor announced once the flag or either task
                    // reports cancelled.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published to the static field only on success;
                            // status stays FRESH, as loadPlaylist set it.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever state loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by an earlier load or setLoadedPlaylist
                // call; if there is none, it fails with ERROR_EXPANDING and no filename or id.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // is called on each id exactly as given.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A save follows only when the flag extra is true and the filename is not
                    // empty. A null filename passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the id, title, artist, image, album and genre
                            // from the loaded playlist and builds from the four string arrays.
                            // expand returns the expander, and its getPlaylist result replaces the
                            // local playlist.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expandTask.artist = playlist.artist;
                                expandTask.imageUri = playlist.imageUri;
                                expandTask.album = playlist.album;
                                expandTask.genre = playlist.genre;
                                playlist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel that reached the expander takes priority over its result; the error
                    // carries the id captured before expansion.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after EXPANDED has been broadcast and moves status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports a null loaded playlist or a missing
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Catches CANCEL on the calling thread before the intent is queued, so it can reach a load or
     * expand the worker is busy with. The intent is still passed to super.onStartCommand, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
