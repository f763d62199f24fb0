/*
 * Background IntentService that loads a playlist from a file, expands the shared playlist with
 * tracks from string-array resources and saves it, handling one intent at a time on its worker
 * thread. Every step records a PlaylistStatus in private shared preferences through setStatus,
 * which the static readStatus helpers read back, and results go out as broadcasts. The playlist
 * sits in a static field: LOAD sets it, EXPAND reads and replaces it, SAVE writes it. CANCEL is
 * acted on in onStartCommand on the main thread, flagging the service and cancelling the live
 * store and expander.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280978_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the status last written by setStatus, which broadcasts read back. The
     * volatile fields here are written by the worker thread in onHandleIntent and read or changed
     * from onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never reset, so once set, any later LOAD or EXPAND this
     * instance handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Store for the current load or save; a new one is assigned at the start of each, so
     * onStartCommand and onDestroy always reach the latest.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared by all three actions
     * and the static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio280978_PlaylistManager() {
        super("Audio280978_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Null until LOAD, EXPAND or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio280978_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the reason left in the
     * status. A failed open stores ERROR_LOADING; a cancelled one sets no status here.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Time is taken before the header is read, so the age is measured from when the
                // load started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.readHeader(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off; a timestamp in the
                    // future (negative age) also counts as stale. With the one-day default
                    // 86400000, a file stamped 90000000 ms ago gives age > max and returns STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the name setStatus stored under STATUS and returns UNKNOWN when no key exists. The
     * stored string must be an enum constant name, since valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one setStatus writes to, or nothing is found
        // and UNKNOWN is returned.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE then work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio280978_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name fails before any store is made, setting
        // ERROR_SAVING and broadcasting it.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL in onStartCommand can reach it; onDestroy leaves a store
        // alone while the status is SAVING.
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls
            // readStatus sees SAVED.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the enum name with commit(), which writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status name, so callers set the failure status first; file
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These helpers re-read the persisted status, so they report the last value any instance
     * stored, not a check that work is actually running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is marked CANCELLED here only when the status is not SAVING, so a save in
        // progress is not cancelled by destruction.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Null intents are ignored; the action picks LOAD, EXPAND or SAVE, while CANCEL and
        // unknown actions do nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so readers of the status see the load before the file is
                // opened.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day (86400000 ms) are stale; a value of
                // 0 or less skips the age check.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // No status is set on success; the FRESH written by loadPlaylist remains.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success; a failed load leaves
                        // the previous one in place.
                        Audio280978_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the open was
                    // cancelled without a cancel flag.
                    broadcastIntent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no playlist stored by an earlier LOAD, EXPAND or setCurrentPlaylist,
                // expansion fails with ERROR_EXPANDING and a broadcast with no ids.
                Playlist playlist = Audio280978_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured first so cancel and error broadcasts can still name the
                // playlist after the local variable is replaced or nulled.
                final String playlistId = playlist.id;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an unknown id, so callers must supply all four.
                final int filesResId = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // An empty file name turns saving off; a missing (null) name still follows
                // SAVE_AFTER_EXPANDING, and savePlaylist then ends in ERROR_SAVING.
                if ("".equals(fileName)) {
                    saveAfterExpanding = false;
                }
                else {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL seen before expansion starts ends here with CANCELLED_EXPANDING.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander goes into the field before it runs, so a CANCEL arriving on
                        // the main thread can stop it mid-expansion.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expander;
                            expander.artist = playlist.artist;
                            expander.imageUri = playlist.imageUri;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            // A null result from getPlaylist falls through to ERROR_EXPANDING
                            // below.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
                // Checked before the result is used, so a cancelled expansion is discarded even if
                // it produced a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set and broadcast before any save, so receivers learn of the
                    // expansion even if the save then fails.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio280978_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        this.savePlaylist(playlist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.action.SAVE".equals(action)) {
                // With a null playlist or file name, savePlaylist overwrites this at once with
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio280978_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL takes effect at once instead of waiting behind the running job. The intent still goes
     * to super, which queues it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev672015.app766604.Audio280978.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels anything still reading, writing or
            // expanding unless the status is SAVING.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
