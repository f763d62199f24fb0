/*
 * Shows a bundled audio playlist in a RecyclerView under a mini-player bar, and drives playback
 * through a bound AudioService. onStart binds the player and registers three receivers (player,
 * ringtone and playlist-manager broadcasts), and onStop unbinds and unregisters them. The list is
 * either built directly from resource arrays or loaded or expanded by Audio280983_PlaylistManager;
 * its broadcasts hand back a new list, which reaches the service only when the service has no list
 * or an equivalent one. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the local list and the service list. The ringtone, notification and alarm actions run
 * through two permission steps that keep the sound type and track position in pendingRequestCode
 * and pendingItemIndex.
 */
package com.mivorio.dev672015.app766604;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for the mini-player buttons and as both callbacks of
 * AudioListAdapter; refreshList passes this activity to the adapter for each of them.
 */
public class Audio280983 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    // Checks whether the parent activity can be reached
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    // Resource id used to look up the app name for sharing
    int appNameResId = -1;
    /**
     * Last vibrant swatch color, used by onToolbarSwatchReady as the background of the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * Sound type that is waiting for a permission result: 1 ringtone, 2 notification, 3 alarm, and
     * -1 when nothing is pending. Declining or cancelling a permission dialog resets it to -1, and
     * so does handling a result.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position paired with pendingRequestCode, or -1. onActivityResult retries the sound
     * request only when both values are set.
     */
    private int pendingItemIndex = -1;

    // Used to track and display the currently loaded title
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so a non-null value
     * means it is registered; ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly, and cancel and
     * rewind-by-cache do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // UI
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, and onPrepareDialog scrolls back to it; a newly shown track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by fillTrackInfo and rendered by onPrepareDialog for dialog 2. A
     * null or empty field hides its heading, divider and text, except the title, which falls back
     * to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as a parcelable, and
     * a restored value makes onCreate treat the info dialog as showing. It is cleared when the
     * info arrives, when the fetch is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel listener cancels it, and does so only
     * while this reference is non-null.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Location of the last live stream whose info fetch returned PlaybackItem.empty(). A later
     * request for the same location skips the fetch and shows the empty info at once. Being
     * volatile, a write is visible to other threads that read it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * selects load or build in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Track list
    protected RecyclerView recyclerView;
    /**
     * Owned by the RecyclerView set up in onCreate. savePlaybackState reads the first fully
     * visible row from it, and refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu option to animate
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before onCreateOptionsMenu set refreshItem;
     * the menu starts the animation once the item exists. The flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is, or should be, on screen. Both ways of closing the
     * dialog clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. onServiceConnected swaps in the service's instance when the two
     * lists are the same, and the playlist manager broadcasts replace it with a newly loaded or
     * expanded list.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;

    // player widgets
    private SeekBar seekBar;
    /**
     * The widget fields are looked up lazily by their helpers. onStop nulls titleView and seekBar,
     * and playTrack nulls titleView, so each is found again and refreshed on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamingMode streamType = StreamingMode.STREAM;

    // Reuse the same toast object for all messages
    private Toast toast = null;

    // For color tinting various player indicators from theme colors
    private int accentColor = -536870913;
    /**
     * Both tint colors start at this fixed value until applyToolbarColors replaces them from the
     * theme or the palette swatch.
     */
    private int inactiveColor = -536870913;

    // Service connections
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding a second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;

    // Context menu options depending on settings
    private boolean ringtoneEnabled = false;
    /**
     * Each of these flags gates both adding its context menu item in onCreateTrackContextMenu and
     * acting on that item in onContextItemSelected; they start as false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-shown action icon or
     * removes it.
     */
    private boolean shareVisible = false;

    // Blink the current time view when the player is paused
    private boolean blinkOn = false;
    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the info fetch error path post their dialog changes through it, so those
     * changes run on that thread whatever thread the callback comes from.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to the player service. On connect it stores the service, brings the seek bar,
     * blinking and mode indicators up to date, and reconciles the activity's list with the
     * service's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast assumes the player service returns an AudioServiceBinder; serviceRef holds
            // the service instance.
            AudioServiceBinder binder = (AudioServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Has to run after audioService is assigned: updateSeekBar enables the bar only when a
            // service is present and playing this list.
            updateSeekBar();

            // Restarts the blinking time label for a paused player, since onStop turned the
            // blinking off.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // If the service has no list yet, it adopts ours. If it holds the same list, ours is
            // replaced by the service's instance so that both share the current index and state,
            // and the adapter is pointed at that instance. A different list in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist clipList = audioService.getPlaylist();
                if (clipList == null || clipList.size() == 0) {
                    // the service has no playlist yet: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(clipList)) {
                    // update current play list to the one used by the service
                    playlist = clipList;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(clipList);
                    }
                }
                // A refresh request waiting for the connection starts the first track now and then
                // clears the flag.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // update shuffle and repeat indicators to whatever values are active
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It stores the service and asks it to load this activity's
     * cache file; on disconnect the cache store is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            AudioServiceBinder binder = (AudioServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Cache file name specific to this activity, so its entries stay separate from other
            // lists.
            cacheService.requestCache("Audio280983_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick toggles the current time label between visible and invisible and then flips
     * blinkOn, so the label alternates on every run. startBlinking and stopBlinking start and stop
     * the repetition.
     */
    private RepeatingRunnable blinkHelper = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = View.INVISIBLE;
                if (blinkOn) {
                    vis = View.VISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkOn = !blinkOn;
            }
        }
    });

    // Set position and update the seek bar.
    private Runnable progressUpdater = new Runnable() {
        // Progress loop: it reads the player position, moves the seek bar and the time label, and
        // reposts itself after 1000 ms only while isPlaying() is true, so it ends by itself once
        // playback stops or pauses. Without a service or a seek bar it does nothing and does not
        // repost.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // A position of -1 signals a player error; the label then shows 0:00 instead of a
            // formatted time.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                // error condition
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // If the track is still playing, schedule another progress update in 1 second
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Build the "listening to" text for a track
    private String describeNowPlaying(AudioItem item) {
        // Builds the argument for the listening_to string. Title "Song" with artist "A" and year
        // "1999" gives "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)"; a bare
        // title stays "Song". A shoutcast item also gets its location after a space. Without a
        // title, only the location is used, and a null item or one with neither title nor location
        // gives an empty argument.
        String extra = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The bracket is opened only when at least one of artist, album or year is
                // non-empty, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    // track info available
                    title += " (";
                    if (haveArtist) {
                        // we have an artist, maybe album and year
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        // we have an album, maybe year
                        title += album;
                        if (haveYear) {
                            // we have an album and year
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        // we have a year
                        title += year;
                    }
                    title += ")";
                }
                extra = title;
                // add shoutcast location
                if (item.isShoutcast()) {
                    // is shoutcast
                    if (extra.length() > 0) {
                        extra += " ";
                    }
                    // Shoutcast entries carry their stream address in location, which is appended
                    // so a shared message includes it.
                    extra += item.location;
                }
            } else {
                // no track info. Do we have a location url?
                String loc = item.location;
                if ((loc != null) && (loc.length() > 0)) {
                    extra = item.location;
                }
            }
        }
        // The result is always the formatted listening_to resource, even when extra is empty.
        return getString(R.string.listening_to, extra);
    }

    /**
     * Second step of setting a sound, reached once system settings can be written. Without storage
     * write permission it shows a rationale dialog or asks straight away. Either way the sound
     * type is the request code, so onRequestPermissionsResult knows which sound to set. With the
     * permission already held, it sets the sound at once and clears the pending pair.
     */
    private void applySoundWithPermission(final int type, final int pos) {
        // store the request code and track number for passing back to Activity.onRequestPermissionsResult()
        pendingRequestCode = type;
        pendingItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Uses the stored pendingRequestCode, not the captured type, as the
                            // request code; the two are the same unless another request overwrote
                            // the field while the dialog was open.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(
                                        Audio280983.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            // Any other button clears the pending request as well.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch clears the pending pair in
                // the same way as the cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type values other than 1, 2 and 3 set nothing, but still clear the pending pair
            // below.
            switch (type) {
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the request finished synchronously and no permission callback
            // will follow.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Load a playlist from the Audio280983_PlaylistManager service
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist. maxAge goes along as
        // the max-age extra: one day normally, 0 when onCreate restores an info dialog, as passed
        // by the callers. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.LOAD",
                null, this, Audio280983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", "Audio280983_playlist.json");
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fill the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem currentItem, PlaybackItem result) {
        // Turns a track and its fetched data into the strings shown by the info dialog.
        // PlaybackItem.empty() is compared by identity and handled like null, so only the title
        // and the description are filled. With a stream title "Now" and track title "Radio", the
        // title becomes "Radio", two line breaks, then "Now".
        String shoutcast;
        if ((result != null) && (result != PlaybackItem.empty())) {
            String endl = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = currentItem.title + endl + endl + result.getStreamTitle();
            } else {
                trackInfoTitle = currentItem.title;
            }
            // A non-zero status reads as online. Status, listener counts, peak, maximum and
            // bitrate are joined line by line into a single shoutcast block.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += endl;
            shoutcast += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            shoutcast += endl;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcast += endl;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcast += endl;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so the dialog hides those three sections
        // for every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    // Replace the progress dialog with the track info dialog
    void showTrackInfo(final AudioItem currentItem, final PlaybackItem result) {
        // Info task callback. It clears the task and the pending item at once, so a later cancel
        // or state save no longer refers to them, and then swaps the dialogs on the handler's
        // thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is created
                    // afresh for the next request. fillTrackInfo has to run before showDialog(2),
                    // because preparing that dialog reads the fields it fills.
                    removeDialog(3);
                    fillTrackInfo(currentItem, result);
                    // A new track always opens its info scrolled to the top; only a restored
                    // dialog keeps its offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata is shown at once next time.
                    if (currentItem.type.isLiveStream() && result == PlaybackItem.empty() && isNewBadHtml(currentItem.location)) {
                        lastBadHtml = currentItem.location;
                    }
                }
            });
        }
    }

    // Show a permission dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener dialogOnCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back or outside dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                .setOnCancelListener(dialogOnCancelListener).create().show();
    }

    // Set the player repeat mode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK end up tinted with accentColor; OFF and any other mode use
        // inactiveColor. ONE_TRACK also switches to the repeat-one icon. The SRC_IN filter applied
        // last is the one that remains on the view.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        // The indicator lives in the inflated mini-player layout; without it there is nothing to
        // update.
        if (repeatView == null) {
            return;
        }
        int tintColor = inactiveColor;
        switch (repeatMode) {
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                tintColor = accentColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = accentColor;
                break;

            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
        }
        repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the player shuffle mode indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE changes only the tint and keeps whatever image the view already shows; the other
        // modes set the shuffle icon.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }
        // Defaults to the inactive tint, which stays for every mode except SHUFFLE.
        int tintColor = inactiveColor;
        switch (shuffleMode) {
            case SHUFFLE:
                tintColor = accentColor;
                break;

            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
        }
        shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both modes come from shared preferences through the getters, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // UI methods

    // Set the player shuffle mode and display an optional message
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The mode is set on the activity's list and, separately, on the service's list. The
        // service list is reshuffled only when its order differs from ours, or when we have no
        // list. When the service shares our instance, as onServiceConnected arranges for the same
        // list, the list is therefore shuffled only once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the list if we're changing play lists
                boolean newList = true;
                if (playlist != null) {
                    newList = !serviceList.hasSameOrder(playlist);
                }
                if (newList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The enum name is stored under PLAYLIST_MODE, and getShuffleMode reads it back with
        // valueOf; renaming an enum constant would break stored values.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Set the player repeat mode and display an optional message
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Unlike shuffle, the service gets the repeat mode through its own setter rather than
        // through its playlist object. The enum name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // playback helpers

    // Show the pause button while this playlist is playing, otherwise the play button.
    private void updatePlayPauseButtons(boolean play) {
        // Callers pass true for preparing or playing and false for paused or stopped. Even with
        // true, the pause button appears only if the service is playing this activity's list, so
        // playback of another list leaves the play button showing. When both buttons exist,
        // exactly one of them is visible afterwards.
        boolean swap = false;
        if (play && isPlayingThisPlaylist()) {
            swap = true;
        }
        // The buttons are looked up on first use, because this can be called before onCreate's own
        // lookup or after the layout changed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int vis = View.VISIBLE;
            if (swap) {
                vis = View.GONE;
            }
            playButton.setVisibility(vis);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int vis = View.GONE;
            if (swap) {
                vis = View.VISIBLE;
            }
            pauseButton.setVisibility(vis);
        }
    }

    // Whether the cached copy of a track exists on disk
    private boolean cachedFileExists(String url) {
        // Asks the cache service for the url's local path and checks whether that file exists.
        // Without a bound cache service, or for a null or empty url, the answer is false.
        // CacheSyncTask calls it from its background thread.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean isNewBadHtml(String location) {
        // A null lastBadHtml makes every non-null location count as new; a null location is never
        // new.
        return ((location != null) && (!location.equals(lastBadHtml)));
    }

    // Display a toast message
    private void showToast(String msg) {
        // Null or empty messages are dropped. The shared toast is created once with empty text and
        // then given new text on each call, so quick messages replace each other instead of
        // queueing up.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when Settings.System.canWrite is false. It keeps the pending
     * pair, then on OK opens the system write-settings screen for this package with request code
     * 50. onActivityResult checks the grant again and goes on to the storage step with the kept
     * pair.
     */
    private void requestSettingsPermission(final int type, final int pos) {
        pendingRequestCode = type;
        pendingItemIndex = pos;

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI to open this app's own
                        // toggle instead of a general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev672015.app766604"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener, cancelListener);
    }

    // Hand a newly loaded playlist to the player service, keeping the current track
    private void syncServicePlaylist(Playlist newList) {
        // Hands a newly loaded list to the service while keeping the track that is playing. If the
        // service list matches ours, only the state is copied. Otherwise it goes on only when the
        // new list is the same list as the service's, and returns without touching the service if
        // not. With no service list, the new list is set directly.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by its location. For example, index 4 holding another track,
                    // with the current track found at 6 in the new list, gives index 6.
                    int pos = serviceList.getCurrentIndex();
                    if ((pos == -1)
                            || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
                        // use same track position in new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newList.indexOf(item);
                            if (pos == -1) {
                                pos = newList.indexOf(item.location);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, is skipped, so the new list
                    // keeps its own current index.
                    if (newList.isValidIndex(pos)) {
                        newList.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state, so state checks on it
                // match the player.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Tint the player controls with the given color, or with the toolbar theme's color when -1.
    private void applyToolbarColors(int color) {
        // A color of -1 means the accent comes from the foreground color of the toolbar theme;
        // without that theme attribute, accentColor keeps its last value. inactiveColor is derived
        // from the accent when a toolbar theme exists and is otherwise equal to it.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Transport buttons, title and time labels get the accent color; the shuffle and repeat
        // indicators get the inactive color until the next indicator update tints them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView info = (TextView) findViewById(R.id.track_title);
        if (info != null) {
            info.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    // Tasks

    // Set the track as one of the 3 sound types supported
    private void setRingtone(int pos, int type) {
        // Checks each precondition before starting SetRingtoneService: mounted external storage, a
        // list, a valid item, an item that is not a live stream, and for TYPE_RINGTONE a device
        // with telephony. Each failed check shows a long toast, naming the sound type where the
        // message includes it.
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String rType = getRingtoneTypeName(type);
                        String msgFormat = getString(R.string.unable_to_set_live_stream, rType);
                        Toast.makeText(this, msgFormat, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // start service to set sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String rType = getRingtoneTypeName(type);
            String msgFormat = getString(R.string.unable_to_set_no_external_storage, rType);
            Toast.makeText(this, msgFormat, Toast.LENGTH_LONG).show();
        }
    }

    // Common code to load selected track into service
    private void playTrack(int pos) {
        // Shared by track taps and the play context actions. It sets the index, takes the clip
        // through the adapter, hands the whole list to the service, and starts the play action
        // with the track index. If the adapter, the clip or the service is missing, only the list
        // index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // recyclerView is set in onCreate, so this must not run before onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem clip = null;
        if (adapter != null) {
            clip = ((AudioListAdapter) adapter).getItem(pos);
        }
        if (clip != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev672015.app766604.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Nulling the title view makes the next updateSeekBar fetch the now-playing text from
            // the service.
            titleView = null;
            // If not bound yet, it binds with the same play intent and updates the seek bar on
            // connect; otherwise it updates the seek bar at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, and the callers here pass only the three valid types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTitleText(String msg) {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it and
        // the broadcast handlers can compare the no_track text against it.
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    // Ask the playlist manager to expand the bundled playlist
    private void expandPlaylist() {
        // Starts a full rebuild of the list by the playlist manager: the four resource arrays go
        // in as extras, the result is saved to the JSON file after expanding, and the refresh
        // animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio280983_PlaylistManager.class);

        // The playlist descriptor carries the asset path, update mode, current shuffle and repeat
        // modes, and the owner class; it reaches the manager through its static setter, not the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio280983/playlist_766604_672015_280983";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio280983_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280983_track_files);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280983_track_titles);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280983_track_descriptions);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280983_track_types);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", "Audio280983_playlist.json");
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        AudioListAdapter adapter;
        // Nothing to do before onCreate has set up the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use with this activity as both listeners; after that
        // only its list is swapped.
        if (recyclerView.getAdapter() == null) {
            // no adapter yet
            adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio280983);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaybackState under listIndex, or row 0 when nothing
            // was saved.
            int firstTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstTrackIndex);
            }
        }

        // Start playing the first track if a refresh was requested
        if (needsRefresh) {
            // Without a list or a service the flag stays set, so onServiceConnected can act on it
            // later.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(serviceList);
                // The first track starts only when the player is stopped, or paused on a different
                // list; a list that is already playing or paused on the same content is left
                // alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    // Preferences and helpers

    // Return the global playlist preferences
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which refreshList and
        // savePlaybackState use and which is specific to this activity class.
        return getSharedPreferences("com.mivorio.dev672015.app766604.AudioActivity", MODE_PRIVATE);
    }

    // Get the shared preference or else the play list setting
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Reads the stored enum name, with OFF as the default. valueOf throws
            // IllegalArgumentException for text that is not a RepeatMode name.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retVal = Playlist.RepeatMode.valueOf(modeName);
        }
        // Fallback order: the activity's list, then the service, then OFF.
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    // Ditto for shuffle state
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retVal = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    // Save the list position and playback state
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, for instance for an empty list or one with no fully visible row, is stored
        // as row 0.
        int firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstTrackIndex == RecyclerView.NO_POSITION) {
            firstTrackIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstTrackIndex);
                if (playlist != null) {
                    // The player state name and current index are saved next to the scroll row;
                    // refreshList reads back only listIndex.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Return whether the current playlist is being used by the player
    // service.
    private boolean isPlayingThisPlaylist() {
        // Compares content with isSameAs rather than identity. It is false until the service is
        // bound and a list exists; the broadcast receiver, seeking and the prev and next buttons
        // all depend on it.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private void stopBlinking() {
        // After stopping, the label is forced visible, because the blink may have ended on its
        // invisible phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Check if we can write settings for this app
    private boolean canWriteSettings() {
        boolean ret = true;
        // Before API 23, apps may write system settings without a separate grant, so the answer is
        // true; from API 23 the user's grant is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    // Check whether the device has telephony hardware
    private boolean hasPhoneHardware() {
        boolean retVal = true;
        // Without a TelephonyManager the device counts as having phone hardware; PHONE_TYPE_NONE
        // means it has none.
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            retVal = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retVal;
    }

    // Start the refresh animation, or defer it until the menu item exists
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress indicator. The deferral
            // flag is cleared here and is also saved with the instance state, so a recreated
            // activity resumes the animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        // The seek bar is found again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Collapsing hides the progress view; the deferral flag is cleared even when no menu
            // item exists yet.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Update the displayed seek indicator with the currently loaded track.
    private void updateSeekBar() {
        // The seek bar is always looked up again, because onStop nulls it. The bar is enabled only
        // while the service plays this list; with a track loaded it takes the duration as its
        // maximum and the current position as its progress, and both time labels are set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null)
                && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int total = audioService.getDuration();
                seekBar.setMax(total);

                // The title is fetched only after playTrack or onStop cleared titleView, so a
                // title set by a broadcast is not overwritten on every call.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                String durationMessage = "0:00";
                // A position of -1 shows an empty bar and 0:00; a duration of -1 likewise shows
                // 0:00 as the total.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    durationMessage = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(durationMessage);
                durationMessage = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    durationMessage = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationMessage);

                // If the track is still playing, schedule a progress update in 1 second
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; it stops by itself once playback is no
                    // longer running.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // if not playing anything we need to reset the initial values
                seekBar.setProgress(0);

            }
            // The listener is replaced on each call. A user drag seeks the player only if it still
            // plays this list when the drag happens, while the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    if (byUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            // only update the service progress if playing
                            // this playlist
                            audioService.seekTo(progress);
                        }
                        String songTimeDisplay = TimeFormatter.format(progress);
                        setCurrentTimeText(songTimeDisplay);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                    // no-op
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                    // no-op
                }
            });
            // Puts the buttons in line with the player state whenever the bar is refreshed.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // nothing loaded
            seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        // Publishes the activity's list through the manager's static holder and asks the service
        // to write it to the JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.action.SAVE",
                null, this, Audio280983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME",
                "Audio280983_playlist.json");
        Audio280983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        // RepeatingRunnable controls the timing; each tick toggles the time label.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    @Override
    public void onTrackSelected(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (pos < 0) {
            // sanity check
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track position; onContextItemSelected reads both back. An
        // invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists; a missing item gets a
                // generic header and only the sound and share entries.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, as setRingtone refuses ringtones
            // on devices without it.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1,
                        pos,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        pos,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        pos,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        pos,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280983_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request 50 comes from the write-settings screen opened by requestSettingsPermission. The
        // result code is not used; the grant is checked directly with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the grant in place, the kept pair moves on to the storage permission step.
                if ((pendingRequestCode != -1)
                        && (pendingItemIndex != -1)) {
                    // retry the pending sound request now that settings may be written
                    applySoundWithPermission(pendingRequestCode,
                            pendingItemIndex);
                }
            } else {
                // Without the grant the sound request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service and starts its play action at our
            // current index, or 0 without a list. Unlike playTrack, it does not reset auto-resume
            // and does not bind.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev672015.app766604.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value onStart uses when binding.
                    playIntent.putExtra("com.mivorio.dev672015.app766604.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause the player service
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, whether or not it is
                    // this list.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // stop playing the current track
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this list. Otherwise
                // only the local index moves and the list redraws, so a later play starts from the
                // new position.
                if (isPlayingThisPlaylist()) {
                    // start the service with a prev intent
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    // mirror service fetch of previous track
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    // no playlist loaded
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // start the service with a next intent
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // mirror service fetch of next track
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    // no playlist loaded
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the stored one.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // toggle shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // toggle shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // toggle repeat on for single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // toggle repeat on for all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // toggle repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action, as set up in
        // onCreateTrackContextMenu. Groups 11 to 19 cover download, cancel, play, pause, stop,
        // rewind and deleting the cached copy.
        int pos = item.getItemId();
        if (pos != -1) {
            AudioItem selItem;
            switch (item.getGroupId()) {
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
                // from pendingItem.
                case 6:
                    // track info
                    if (playlist != null) {
                        selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            selItem.type.isLiveStream();
                            pendingItem = selItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Two permission steps: write-settings first, through requestSettingsPermission
                // and onActivityResult, then storage through applySoundWithPermission. Types 2 and
                // 3 below follow the same path.
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            applySoundWithPermission(1, pos);
                        } else {
                            // ask for the write settings permission first
                            requestSettingsPermission(1, pos);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            applySoundWithPermission(2, pos);
                        } else {
                            // ask for the write settings permission first
                            requestSettingsPermission(2, pos);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            applySoundWithPermission(3, pos);
                        } else {
                            // ask for the write settings permission first
                            requestSettingsPermission(3, pos);
                        }
                    }
                    return true;

                // Shares the described track as plain text with ACTION_SEND. The intent is started
                // only when an item was found; otherwise a toast explains why.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String msgText = "";
                        if (playlist != null) {
                            selItem = playlist.getItem(pos);
                            if (selItem != null) {
                                msgText = describeNowPlaying(selItem);
                                // Falls back to the app name, looked up through the resource id in
                                // appNameResId.
                                if (msgText.length() == 0) {
                                    msgText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                // share the text about the selected item
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                // error
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // error - no current play list
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                // Downloads and then plays. With a bound cache service the download starts
                // directly; otherwise the service is started with a DOWNLOAD intent carrying the
                // url and AUTOPLAY true. Items that cannot be downloaded, and live streams, are
                // ignored.
                case 11:
                    // download the item and play it
                    if (playlist != null) {
                        selItem = playlist.getItem(pos);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selItem.location, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", selItem.location);
                                intent.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                // Same as group 11 but without autoplay, both in the direct call and in the intent
                // extra.
                case 12:
                    // download the item without playing it
                    if (playlist != null) {
                        selItem = playlist.getItem(pos);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selItem.location, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", selItem.location);
                                intent.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.location);
                        }
                    }
                    return true;

                // Both groups play the chosen track through playTrack, which also binds if needed.
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pauses only when the service plays this list and the position is its current
                // track. It resets the error count and auto-resume before sending the pause
                // action; group 17 does the same for stop.
                case 16:
                    if (audioService != null && playlist != null) {
                        // playing this list
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent) {
                            if (playlist.isCurrentIndex(pos)) {
                                // pause using the pause intent of the audio service
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null) {
                        // playing this list
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent) {
                            if (playlist.isCurrentIndex(pos)) {
                                // stop playing
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    return true;

                // Rewind: for the current track of this list, the player seeks to 0 and the cached
                // position is set to 0. For any other track, only the cached position is reset,
                // which needs a bound cache service. The list redraws only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        // playing this list
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean reset = false;
                        if (isCurrent && playlist.isCurrentIndex(pos)) {
                            // reset and go to start
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getLocation(pos), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getLocation(pos), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // update icon state
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deleting the cached copy goes straight to the bound cache service, or through a
                // DELETE intent when none is bound.
                case 19:
                    // delete the cached copy of the item
                    if (playlist != null) {
                        selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selItem.location);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", selItem.location);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        // An item id of -1 carries no track position and is passed to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the mini-player and the list, restores saved state, then either builds the list
     * directly or asks the playlist manager for it, unless the manager is already busy from an
     * earlier instance. Colors are applied last, once all views exist.
     */
    public void onCreate(Bundle savedInstanceState) {

        // Call the superclass to create the view
        super.onCreate(savedInstanceState);

        // Set the title text
        setToolbarTitle(R.string.Audio280983_activity_title);

        // Setup the mini-player controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The mini-player controls are inflated into a ViewStub; everything later that calls
        // findViewById on the control ids depends on this.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout;
            // onToolbarSwatchReady finds the controls by R.id.music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            // If inflation gives no view, the stub is hidden.
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control is wired only when present in the layout; missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev button
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // next button
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // shuffle 'button'
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // repeat 'button'
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Now setup the RecyclerView list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical linear layout; savePlaybackState and refreshList rely on this manager for row
        // positions.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            // appNameResId holds the app name's string resource id, looked up once.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restore state from the saved instance
        boolean showingInfo = false;
        // A restored pendingItem means an info fetch was interrupted, so showingInfo is set;
        // together with showingTrackInfo this forces a zero max age below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh request never survives recreation.
        needsRefresh = false;
        // While the manager is still loading or expanding for an earlier instance, no new request
        // is made here; its broadcast delivers the list.
        if (!Audio280983_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the saved play list if the playlist is expandable, otherwise
            // build it directly from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280983_track_types, R.array.Audio280983_track_files);
            if (playlistExpandable) {
                // Show the refresh button for expandable playlists only.
                needRefreshAction = true;

                // If not displaying track info, refresh the list
                // automatically every 24 hours
                long maxage = DateUtils.DAY_IN_MILLIS;
                // While an info dialog is being restored, maxAge is 0 instead of one day.
                if (showingTrackInfo || showingInfo) {
                    maxage = 0;
                }
                loadPlaylist(maxage);
            } else {
                // load without expanding
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that does not need expanding is built synchronously from the four
                // resource arrays and shown at once.
                expander.path = "Audio280983/playlist_766604_672015_280983";
                expander = expander.fromResources(this,
                        R.array.Audio280983_track_files,
                        R.array.Audio280983_track_titles,
                        R.array.Audio280983_track_descriptions,
                        R.array.Audio280983_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is still loading or expanding
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability here; after recreation the restored
                // values stand.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio280983_track_types,
                                R.array.Audio280983_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the refresh animation, deferred if the menu
            // does not exist yet.
            if (Audio280983_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into the layout's ad container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }
        // Finally, set all colors according to the theme
        applyToolbarColors(-1);
    }

    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog; its content view is kept in trackInfoView for
        // onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog shown while info
        // is fetched.
        Dialog retVal = null;
        switch (id) {
            case 2:
                // The info view is inflated without a parent because the AlertDialog supplies its
                // container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both the OK button and cancelling clear showingTrackInfo, so the
                                // dialog is not filled or saved as showing afterwards.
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

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is built
                        // afresh; with no task, the cancel changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                retVal = dlg;
                break;

            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // Show the share button as an action if enabled, otherwise remove it
        if (shareVisible) {
            // The share item is shown as an always-visible action with a share icon.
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

        // keep track of refresh
        if (needRefreshAction) {
            // show the refresh button
            refreshItem = menu.findItem(R.id.refresh);
            // start a deferred refresh animation
            if (startProgressWhenReady) {
                // A refresh animation asked for before this menu existed starts now.
                startRefreshAnimation();
            }
        } else {
            // remove the refresh option for playlists that can't be expanded
            refreshItem = null;
            // refreshItem is nulled along with removing the item, so the animation helpers do
            // nothing for lists that cannot be expanded.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load also refreshes the content ad in this layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info fetch and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        boolean retVal = false;

        switch (id) {
            // This entry always answers with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            // The list position is saved first, so that refreshList can restore it after the
            // expanded list comes back.
            case R.id.refresh:
                // Save the play list position before expanding the playlist again
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;

            // The repeat items take effect only when a list exists; otherwise retVal stays false
            // and the superclass sees them.
            case R.id.repeat_mode_single:
                // 'play single track repeatedly' repeat option selected
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                // 'play entire playlist repeatedly' repeat option selected
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:
                // 'no repeat' repeat option selected
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            // The shuffle items leave retVal false, so they are also passed on to the superclass.
            case R.id.shuffle_mode_off:
                // 'play tracks in order' shuffle option selected
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // 'play tracks in random order' shuffle option selected
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text comes from the service's now-playing text when a track is loaded,
            // ignoring the no_track placeholder, plus the stream location for shoutcast items.
            // Without a loaded track it describes our current item, and as a last fallback it uses
            // the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String shareText = audioService.getNowPlayingText();
                    if ((shareText != null) && (shareText.length() > 0)
                            && !shareText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, shareText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShoutcast()) {
                        // Add the stream location, separated from any title.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.location;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached only when no track is loaded in the service and our list has a
                    // current index.
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                // The app name fallback applies only when neither source gave any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // share the text about the current item
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                retVal = true;
                break;

            // The stop item is reported as handled even when there is no service to stop.
            case R.id.stop:
                // stop playing the current track
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;

            default:
                break;
        }

        // Items not handled above fall through to the superclass.
        if (!retVal) {
            if (super.onOptionsItemSelected(item)) {
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it after a
        // restart.
        savePlaybackState();
        retainingInstance = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts the fetch that
        // will later replace it with dialog 2.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                // Filling happens only while the info dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && (trackInfoView != null)) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title section is always shown, with a placeholder text when the
                        // title is empty.
                        String tTitle = null;
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            tTitle = trackInfoTitle;
                        } else {
                            tTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(tTitle);
                    }

                    // The artist, album, year, shoutcast and description sections each show their
                    // heading, divider and text only when the field is non-empty, and hide all
                    // three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; scrolling earlier would have no content to move.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that fits the pending item. A live stream uses
            // AudioDialogCallbacks, unless its location is the last one known to give no data. A
            // bundled asset uses AssetInfoTask on a file descriptor. Anything else uses
            // RemoteInfoTask on its location. Every path ends in showTrackInfo or in the fallback
            // below.
            case 3: {
                final AudioItem info = pendingItem;
                if (info != null) {
                    // For a live stream whose location last returned empty data, the fetch is
                    // skipped and the empty info is shown at once.
                    if (info.type.isLiveStream()) {
                        // process stream
                        if (isNewBadHtml(info.location)) {
                            pendingItem = info;
                            InfoLoadTask.Callback callback = new InfoLoadTask.Callback() {
                                @Override
                                public void onInfoLoaded(PlaybackItem result) {
                                    showTrackInfo(info, result);
                                }
                            };
                            AudioDialogCallbacks streamTask = new AudioDialogCallbacks(callback);
                            // The task is stored before it starts, so cancelling the progress
                            // dialog can stop it.
                            trackInfoTask = streamTask;
                            streamTask.execute(info.location);
                        } else {
                            showTrackInfo(info, PlaybackItem.empty());
                        }
                    } else {
                        pendingItem = info;
                        InfoLoadTask.Callback callback = new InfoLoadTask.Callback() {
                            @Override
                            public void onInfoLoaded(PlaybackItem result) {
                                showTrackInfo(info, result);
                            }
                        };
                        // Read the metadata
                        if (info.isAsset()) {
                            // bundled asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = info.location;
                                // With folder "music" and location "a.mp3", the asset opened is
                                // "music/a.mp3"; without a folder, the location is used as it is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is swapped anyway with
                                // only the title and description, because fillTrackInfo treats a
                                // null result as no data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(info, null);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // remote or cached file
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            // Covers remote and cached tracks; the task receives the location
                            // string.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(info.location);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed; the removal is posted
                    // because this runs while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // make sure we open with the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off entry for a mode not listed in the switch.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Empty grant results count as denied.
        int result = PackageManager.PERMISSION_DENIED;
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            result = grantResults[0];
        }
        // requestCode is the sound type passed by applySoundWithPermission; pendingItemIndex
        // holds the track position stored with it.
        switch (requestCode) {
            // Codes 1 to 3 set the matching sound for the kept track position when the storage
            // permission was granted.
            case 1:
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are checked again on restart; built-in lists stay as they are.
        if (playlistExpandable) {
            AdManager.resume();
            // Check the state of the play list.
            PlaylistStatus status =  Audio280983_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expansion, and SAVED reloads the file with a
            // one-day max age; other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when present, so the restored value in onCreate is null
        // otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The keys here must match the ones onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the track info scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the key is left out and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // The deferred animation and menu flags are saved so the recreated activity rebuilds the
        // same menu and restarts the animation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();
        // The streaming mode is read again on each start, so a preference change takes effect when
        // the activity returns.
        streamType = PodcastPreferences.getStreamingMode(this);
        // Binds only when neither bound nor binding, so repeated starts do not stack connections.
        if (!serviceBound && !serviceBinding) {
            // bind to the audio service
            serviceBinding = true;
            // The START action with player type 0 is used only for binding here; playTrack and the
            // play button send play actions separately.
            Intent serviceIntent = new Intent("com.mivorio.dev672015.app766604.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev672015.app766604.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state and metadata change broadcasts sent from
        // AudioService
        if (audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the player.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev672015.app766604.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev672015.app766604.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev672015.app766604.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev672015.app766604.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev672015.app766604.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Every receiver created here is unregistered and nulled in onStop, keeping
            // registration in step with the start and stop cycle.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Listen for broadcasts sent from SetRingtoneService
        if (ringtoneReceiver == null) {
            // Ringtone results; the receiver currently takes no action on either.
            IntentFilter filter = new IntentFilter("com.mivorio.dev672015.app766604.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev672015.app766604.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for broadcasts sent from Audio280983_PlaylistManager
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Set up the seekbar if we're already playing
        updateSeekBar();
    }

    protected void onStop() {
        // Undoes onStart, and also saves the list and stops the animations.
        super.onStop();

        // Save the current play list, but only if it's not being saved or expanded
        if (playlistExpandable && !Audio280983_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list is saved only when the manager is not already saving or
            // expanding, so a save does not collide with a request that is still running.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // The cache check is cancelled so it stops between tracks; its result is then ignored.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind, but don't stop, the player service
        if (serviceBound) {
            // Unbinding does not stop a service that was started with startService, which
            // playTrack and the play button do, so playback goes on in the background.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for service state changes
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone state changes
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for status changes from PlaylistManager
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again and refreshes the title.
        titleView = null;
        seekBar = null;
        // The animation and the blinking are stopped here; the next service connection restarts
        // the blinking for a paused player.
        stopRefreshAnimation();
        // A paused service starts the blinking again when the activity binds on its next start.
        stopBlinking();
    }

    // Recolor all views when the swatch is received
    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        // A vibrant color of -1 means none, and the controls keep their background; the accent
        // goes to applyToolbarColors, where -1 falls back to the theme.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receivers

    // Listen for state changes from the player service; only handled while
    // the service is playing this playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this list. State changes update
         * the buttons, blinking, seek bar and title, and then redraw the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev672015.app766604.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must be a valid AudioService.State constant; valueOf throws for
                // null or unknown text.
                String stateName = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.STATE");
                intent.getIntExtra("com.mivorio.dev672015.app766604.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Playing refreshes the seek bar, which also starts the progress loop now that
                    // the track is loaded.
                    case Playing:
                        // Track is loaded now
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped resets the bar and the buttons, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // Make sure the list has been updated
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev672015.app766604.broadcast.POSITION_CHANGED".equals(action)) {
                // sent when the player seeks position
                if (seekBar != null) {
                    // A seek by the player moves the bar and the label to the new position.
                    int pos = intent.getIntExtra("com.mivorio.dev672015.app766604.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev672015.app766604.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is replaced by the no_track string. Real text is blanked while the
                // player is stopped and the title shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev672015.app766604.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev672015.app766604.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errMsg = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTitleText(errMsg);
                }
            }
        }
    }

    // Broadcast receiver for messages from the cache downloader
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for messages from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev672015.app766604.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no-op for now
            } else if ("com.mivorio.dev672015.app766604.SetRingtoneService.ERROR".equals(action)) {
                // no-op for now
            }
        }
    }

    // Broadcast receiver for playlist manager messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results: a loaded or expanded list replaces ours, a list
         * that could not be loaded triggers an expansion, and an expansion error stops the refresh
         * animation.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only if it has no playlist or is playing ours
                boolean updateService = false;
                // Decided before the list is replaced, so the service is compared with the list it
                // may already be playing.
                if (audioService != null) {
                    updateService = ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSameAs(playlist));
                }
                // The stored modes override those in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio280983_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is synced before the adapter refresh, so the current index
                    // is settled when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // save playlist
                    savePlaylist();
                    // updateService can only be true when audioService was non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // After a load, the seek bar and the paused blinking are restored for the new
                    // list.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the bundled playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without saving or a seek bar refresh, and the
                // refresh animation stops even if no list arrived.
                boolean updateService = false;
                if (audioService != null) {
                    updateService = ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSameAs(playlist)));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio280983_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev672015.app766604.Audio280983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                    // action, since it ends the refresh animation.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    // Synchronizes the cache status of the playlist's tracks with the
    // player service and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's list and services through
         * it.
         */
        Audio280983 activity;

        /**
         * Goes through the list on a background thread and puts the cache entries in line with the
         * files on disk and the player state. It returns whether anything changed, and
         * onPostExecute redraws the list in that case. Cancellation is checked before each track.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist plist = activity.playlist;
            if ((plist != null) && (activity.cacheService != null)) {
                // Read once per pass; both values apply to every track in this run.
                boolean storageReady = NetworkChecker.isStorageReady();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                // With a service connected, cache flags, queued downloads and play statuses are
                // all checked; without one, only the cached files are.
                if (activity.audioService != null) {
                    // Is this list being played?
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Currently playing track
                    AudioItem curTrack = ((sameList)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // When the service plays another list, curTrack is AudioItem.empty() and
                    // sameList is false, so the status restore below is skipped for every track.
                    int size = activity.playlist.size();
                    for (int j = 0; (j < size) && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.location;
                            boolean sameTrack = item.isSameTrack(curTrack);
                            // Only tracks that already have a cache entry are checked; others are
                            // left without one.
                            if (activity.cacheService.hasItem(url)) {
                                // track is keyed on the url
                                CacheItem cItem = activity.cacheService.getItem(url);
                                // A track stays marked cached only when storageReady is true and
                                // its file exists; otherwise the flag is cleared.
                                if (cItem.cached && !(storageReady && activity.cachedFileExists(url))) {
                                    // the cached file can't be used, so mark it as not cached
                                    activity.cacheService.setCompleted(url, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cItem.status;
                                // Queued tracks are downloaded without autoplay when downloads are
                                // allowed, unless they cannot be downloaded or are live streams.
                                if (downloadAllowed
                                        && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.location, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                        && ((!sameList) || !sameTrack)) {
                                    // this track is no longer playing
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (sameList && sameTrack) {
                                // restore the status of the currently playing track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // not connected to the service, so just check the cached files
                    int size = activity.playlist.size();
                    for (int j = 0; (j < size) && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.location;
                            // A track keeps its cached flag only if storage is ready and its file
                            // exists.
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(storageReady && activity.cachedFileExists(url))) {
                                activity.cacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can cast the untyped result back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
            // no-op
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean result = (Boolean) arg;
            // A cancelled task does not redraw, even if it changed entries before it stopped.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    // cache data has changed
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
