/*
 * Commands arrive as start intents and go through play, pause, stop or load. load swaps in a fresh
 * MediaPlayer and prepares it asynchronously, and onPrepared starts it only if no pause arrived in
 * the meantime. The Playlist object is shared with the screens, so the service moves its current
 * index and writes its state there. A finished track advances through the list, and any failure
 * stops playback and broadcasts an error.
 */
package com.mivorio.dev672015.app766604;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service. Screens bind to it to query and hand over their playlist, and start it with
 * the command actions below. It plays the very Playlist it is given with a MediaPlayer, keeps that
 * list's current index and state in step with the player, and broadcasts each change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, also kept on the playlist it plays. */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev672015.app766604.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Playback errors since a screen last reset it. */
    int errorCount;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; getDuration, getCurrentPosition and
     * seekTo check it before touching the player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * The current track's title, or its location when it has none; stop leaves it as it was.
     */
    private String nowPlayingText = "";
    /**
     * Taken from each PLAY intent and echoed in every state broadcast; the service itself gives it
     * no meaning.
     */
    private int playerType;
    /**
     * Whether playback may resume by itself after an interruption. The screens clear it on each
     * hand-over and user action, and nothing here interrupts playback, so it is only kept.
     */
    private boolean autoResume;

    /**
     * Broadcasts the position while playing; it starts when playback starts and stops on pause,
     * stop, reload and destroy.
     */
    private final RepeatingRunnable positionTicker = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from restarting the service after a kill.
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // Without a track index the default -1 is invalid, so play picks a track through
            // moveToNext.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Whatever index the move yields goes to load, which stops playback when the list
                // has no track there.
                load(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                load(playlist.moveToPrevious());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        positionTicker.stop();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the loaded track comes from the network rather than from the app. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    /** In ms; -1 when no track is loaded or it has no length (a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Moves within the loaded track (ms) and broadcasts the new position; ignored without one. */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays from this very list from now on; the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays a track of the list; the paused current track resumes where it stopped, and an index
     * outside the list starts it from its first track in play order.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // Resuming needs the same index and the same track, so a list handed over while paused
        // starts its own track instead of resuming the old one.
        if ((state == State.Paused) && (index == playlist.getCurrentIndex())
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            // Paused before preparation finished: going back to Preparing lets onPrepared start
            // the track.
            if (!prepared) {
                setState(State.Preparing);
            } else {
                player.start();
                setState(State.Playing);
                positionTicker.start();
            }
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index is replaced by the index moveToNext(MANUAL) yields, before the
            // list's current index is set.
            index = playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        }
        playlist.setCurrentIndex(index);
        load(index);
    }

    /** Loads and starts a track of the list; -1 stops. */
    private void load(int index) {
        AudioItem item = playlist.getItem(index);
        // No track at the index stops playback instead of loading.
        if (item == null) {
            stop();
            return;
        }
        positionTicker.stop();
        // The old player is released before the new one is made, so the service holds at most one
        // MediaPlayer.
        releasePlayer();
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.location;
        // The state and the two track broadcasts go out before the source is opened, so screens
        // update even when opening then fails.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset locations are relative to the playlist's folder: folder music and location
                // a.mp3 open music/a.mp3; with no folder the location is used as is.
                String path = ((folder == null) || folder.isEmpty()) ? item.location : folder + "/" + item.location;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.location);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            // Only a playing or preparing track can pause; in Paused or Stopped the command is
            // ignored.
            player.pause();
            positionTicker.stop();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // the track stays paused once it is prepared
            setState(State.Paused);
        }
    }

    private void stop() {
        positionTicker.stop();
        releasePlayer();
        // Clearing currentItem makes isStreaming false, and a later play cannot resume because
        // areSame fails.
        currentItem = null;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even while paused, so the track counts as loaded and a later play resumes it with
        // start().
        prepared = true;
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
            positionTicker.start();
        }
    }

    /** The track ended: the list's repeat mode says what plays next, if anything. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        load((playlist == null) ? -1 : playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /** Stops, then reports the track that could not be played. */
    private void fail() {
        // Counted for each failure, whether it comes from load or from onError; only screens reset
        // it.
        errorCount++;
        String title = nowPlayingText;
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so the getters fall back to -1.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The list takes the state first, since receivers redraw its rows on the broadcast. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // Each broadcast carries the state by name and the playerType of the last PLAY.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int millis) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must include it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
