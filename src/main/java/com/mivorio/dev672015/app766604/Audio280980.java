/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService and
 * sends it play, pause, stop, previous and next requests as startService intents, and updates the
 * seek bar, time labels, title and play/pause buttons from the service's broadcasts. The playlist
 * is either built straight from the track resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio280980_PlaylistManager; the result arrives through
 * PlaylistManagerReceiver and is synced into the service. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. A per-track context menu
 * can set a track as a ringtone, notification or alarm sound after write-settings and storage
 * permission steps, share text, drive AudioCacheService downloads and show a track info dialog
 * that background tasks fill. Receivers and the service binding are set up in onStart and released
 * in onStop.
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
 * Registers itself as the click listener for the control buttons and as AudioListAdapter's track
 * click and context menu listener. Row taps therefore reach onTrackSelected and long-presses reach
 * onCreateTrackContextMenu. updatePlaylistView creates the adapter with this instance passed for
 * all three roles.
 */
public class Audio280980 extends MivorioActivity implements
	View.OnClickListener,
	AudioListAdapter.OnTrackClickListener,
	AudioListAdapter.OnTrackContextMenuListener
{
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it
	 * this activity and the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	// Data
	protected Playlist playlist;
	/**
	 * Keys in the activity's getPreferences store, where savePlaybackState writes the playlist
	 * state name and current index next to the list scroll index.
	 */
	protected final static String PLAYER_STATE = "playerState";
	protected final static String CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the getPrefs() file that hold ShuffleMode and RepeatMode constant names.
	 * getShuffleMode and getRepeatMode read them back with valueOf, so a stored name must match an
	 * existing constant or valueOf throws IllegalArgumentException.
	 */
	protected final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	protected final static String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig = false;
	// Controls
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Extras
	public static final String ACTION_START = "com.mivorio.dev672015.app766604.audio.action.START";
	/**
	 * Actions that onStart registers AudioServiceReceiver for; each one changes the UI only
	 * through its matching branch in AudioServiceReceiver.onReceive.
	 */
	static public final String BROADCAST_STATE_CHANGED = "com.mivorio.dev672015.app766604.broadcast.STATE_CHANGED";
	static public final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev672015.app766604.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static public final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev672015.app766604.broadcast.TRACK_CHANGED";
	static public final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev672015.app766604.broadcast.POSITION_CHANGED";
	static public final String BROADCAST_ERROR = "com.mivorio.dev672015.app766604.broadcast.ERROR";
	/**
	 * Extra keys on the service intents; TRACK_INDEX names the playlist position that the play
	 * intent starts.
	 */
	private final static String PLAYER_TYPE = "com.mivorio.dev672015.app766604.extra.PLAYER_TYPE";
	private final static String TRACK_INDEX = "com.mivorio.dev672015.app766604.extra.TRACK_INDEX";
	/**
	 * Result actions that SetRingtoneReceiver is registered for in onStart.
	 */
	private final static String RINGTONE_SET = "com.mivorio.dev672015.app766604.SetRingtoneService.RINGTONE_SET";
	private final static String RINGTONE_ERROR = "com.mivorio.dev672015.app766604.SetRingtoneService.ERROR";
	/**
	 * Actions handled by PlaylistManagerReceiver: load success, load miss, save, expansion done,
	 * and an error carrying a status extra.
	 */
	private final static String PLAYLIST_LOADED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_ERROR = "com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.broadcast.ERROR";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a pending set-as-sound request.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Bound AudioService, set in onServiceConnected and nulled in onDestroy. Most controls check
	 * it for null and do nothing until the bind completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect. bindRequested
	 * stops onStart from starting a second bind while one is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches. onCreateTrackContextMenu adds the ringtone, notification, alarm and share
	 * entries only for flags that are true, and onContextItemSelected checks the same flag again
	 * before acting. shareAsAction decides whether the options menu keeps share as a toolbar
	 * action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareAsAction = false;
	/**
	 * When true, the next updatePlaylistView or onServiceConnected may play track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set when showRefreshProgress runs before the menu has a refresh item, so onCreateOptionsMenu
	 * starts the progress later; it is saved across re-creation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
	 * saved across re-creation.
	 */
	private boolean needRefresh;
	/**
	 * Refresh menu item, held so showRefreshProgress and stopRefreshProgress can expand and
	 * collapse its action view; null when the menu removed it.
	 */
	private MenuItem refreshItem;
	private SeekBar seekBar;
	/**
	 * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
	 * so that onCreate can pass a zero max age to the playlist load.
	 */
	boolean showingTrackInfo;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	/**
	 * Last text given to setTrackTitle. It is saved and restored so the title survives
	 * re-creation, and it is compared with the no-track string when the service stops.
	 */
	private String statusText;
	private AudioServiceReceiver audioReceiver;
	/**
	 * A set-as-sound request waiting on a permission step: the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and the playlist position. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private StreamingMode streamMode = StreamingMode.STREAM;
	// Theme colors
	private int toolbarColor;
	/**
	 * One reused Toast, so showToast replaces the text of a visible toast instead of stacking new
	 * ones.
	 */
	private Toast toast = null;
	private int highlightColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * -1 until onCreate reads the app name resource id through AppInfo; the share fallback text
	 * uses it.
	 */
	int appNameResId = -1;
	// Caching
	private AudioCacheService cacheService;
	/**
	 * Registered in onStart and unregistered in onStop like the other two receivers; null means
	 * not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheStore cacheStore;
	private boolean cacheBound;
	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	// Playlist
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Whether the track arrays describe a playlist that the manager must expand. It picks between
	 * the manager load path and the direct resource build, and decides whether onStop saves the
	 * playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are dropped before playTrackAt,
		// which would otherwise set them as the current index.
		if (position < 0)
			return;
		playTrackAt(position);
		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu with the playlist position as each item id and the action as the
	 * group id, which is the encoding onContextItemSelected decodes. An invalid position gets no
	 * entries at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		// Set our context menu for the selected item
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem info = playlist.getItem(position);
			// The track info entry (group 6) needs an item to describe, so a null item only gets
			// the generic header.
			if (info != null) {
				menu.setHeaderTitle(info.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a telephony radio; the notification and alarm entries
			// depend only on their flags.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280980_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lowercases the fixed word and appends a suffix, giving "audio_event" on every call.
	 */
	private static String getAnalyticsEventName() {
		String activityTitle = "Audio";
		activityTitle = activityTitle.toLowerCase();
		return activityTitle + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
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

	/**
	 * Attaches an AudioListAdapter on the first call and only swaps the playlist into it
	 * afterwards, so the adapter and its row layout are created once per view.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter
				(this, this, this, playlist, R.layout.audio_list_row_audio280980));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restores the scroll position that savePlaybackState stored as the first fully visible
		// row; 0 when nothing was saved.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			// Restore scroll position
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Deferred autoplay. A waiting refresh starts track 0 when the service is stopped, or when
		// it is paused on a different list. If it is paused on this same list, the paused track is
		// kept and only the flag is cleared. Without a service or playlist the flag waits for
		// onServiceConnected.
		if (refreshPending && playlist != null && audioService != null) {
			boolean forCurrentFile = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !forCurrentFile))
				playTrackAt(0);
			refreshPending = false;
		}
	}

	/**
	 * A named preference file for the shuffle and repeat modes, separate from the activity's
	 * getPreferences store that holds scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev672015.app766604.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop build startService intents
	 * from the bound service's own action strings and class, so each needs audioService to be
	 * bound first.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null)
			return;
		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this screen's playlist and a zeroed error count before the play
				// intent, so playback starts from the list shown here.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				final Intent service = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				// 0 without a playlist; otherwise the playlist's current index, which can be -1
				// when no track is selected.
				int trackIndex = (playlist == null ? 0 : playlist.getCurrentIndex());
				service.putExtra(TRACK_INDEX, trackIndex);
				service.putExtra(PLAYER_TYPE, 0);
				startService(service);
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.prev) {
			// When the service is running this list, it changes tracks itself. Otherwise only the
			// local current index moves and the rows are redrawn to show the new selection,
			// without starting playback.
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	/**
	 * In this menu the group id picks the action and the item id is the playlist position.
	 * onCreateTrackContextMenu passes the position as the item id, so origId is an index into
	 * playlist and not a resource id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An id of -1 cannot be a playlist position, so such items go to the superclass.
		int origId = menuItem.getItemId();
		if (origId == -1)
			return super.onContextItemSelected(menuItem);
		// onCreateTrackContextMenu adds groups 1 to 4 and 6. Every group decoded here treats the
		// item id as the playlist position.
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Sound groups first need write-settings access and then storage permission, and both
			// paths store the group and position as the pending request. If the feature flag is
			// off, the case breaks and the method still returns true at its end.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestStorageThenSet(1, origId);
					else
						requestWriteSettings(1, origId);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStorageThenSet(2, origId);
					else
						requestWriteSettings(2, origId);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStorageThenSet(3, origId);
					else
						requestWriteSettings(3, origId);
					return true;
				}
				break;
			// Share sends a plain-text ACTION_SEND built from the item's now-playing text, with
			// the app-name text as the fallback when that text is empty. A missing item or
			// playlist only shows a toast.
			case 4: {
				// Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(origId);
						if (item != null) {
							String shareText = getNowPlayingText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			}
			break;
			// Queues a download with autoplay on, for downloadable non-live items only. With no
			// bound cache service, the same request goes to AudioCacheService as a DOWNLOAD intent
			// carrying the location and autoplay extras.
			case 11:
			// Cache and play
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(origId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// If service is null, send an intent so it will start
						if (cacheService != null) {
							cacheService.downloadFile(item.location, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", item.location);
							intent.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", true);
							startService(intent);
						}
						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
				}
			}
			return true;
			// Same as cache-and-play but with autoplay off, so the file is only downloaded.
			case 12:
			// Cache
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(origId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// If service is null, send an intent so it will start
						if (cacheService != null) {
							cacheService.downloadFile(item.location, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", item.location);
							intent.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			return true;
			// Cancelling a queued download needs a bound cache service; unlike the download cases,
			// there is no intent fallback.
			case 13:
			// Remove download from the queue
			{
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(origId);
					if (item != null) {
						cacheService.cancelDownload(item.location);
					}
				}
			}
			return true;
			// Both groups play the item at the given position.
			case 14:
			case 15:
			// Play
			{
				playTrackAt(origId);
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
			return true;
			case 16:
			// Pause
			{
				// Pause and stop act only when this playlist is the service's and the position is
				// its current track; every other case still reports the item as handled.
				// Auto-resume is switched off before the intent.
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				if (!playlist.isSameAs(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrentIndex(origId))
					return true;
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				final Intent service = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(service);
			}
			return true;
			case 17:
			// Stop
			{
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				if (!playlist.isSameAs(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrentIndex(origId))
					return true;
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				final Intent service = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(service);
			}
			return true;
			case 18:
			// Rewind to the start
			{
				// positionReset records whether anything was rewound, so the rows are redrawn only
				// then.
				boolean positionReset = false;
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				// For the track the service is on, the player seeks to 0 and the cached resume
				// position is also cleared. For any other track only the cached position is reset,
				// which needs a bound cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(origId)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						String uri = playlist.getLocation(origId);
						cacheService.setPosition(uri, 0);
					}
					positionReset = true;
				}
				else if (cacheService != null) {
					String uri = playlist.getLocation(origId);
					cacheService.setPosition(uri, 0);
					positionReset = true;
				}
				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
			case 19:
			// Delete downloaded file
			{
				// Deletes the cached file through the bound service, or through a DELETE intent to
				// AudioCacheService when none is bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(origId);
					if (item != null) {
						if (cacheService != null)
							cacheService.deleteFile(item.location);
						else {
							Intent intent = new Intent("com.mivorio.dev672015.app766604.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", item.location);
							startService(intent);
						}
					}
				}
			}
			return true;
			// Track info parks the item in pendingItem and shows progress dialog 3;
			// onPrepareDialog for dialog 3 starts the info task from pendingItem.
			case 6:
			// Track info
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(origId);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
			}
			return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio280980_activity_title);
		// The music controls come from a ViewStub inflated here, before the buttons are looked up,
		// because views in the stub's layout are not in the hierarchy until it is inflated.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id declared in the inflated layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
				controls.setVisibility(View.GONE);
		}
		// Buttons are looked up only if not already held; updatePlayControls uses the same lazy
		// lookup.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field so savePlaybackState and updatePlaylistView can read and restore the
		// scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource id as not yet read.
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean tempShowingInfo = false;
		// Restores the info dialog state, title text, refresh-progress flags and expandability
		// saved by onSaveInstanceState. A saved pendingItem means an info fetch was under way,
		// which also counts as showing info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				tempShowingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
			.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay after a refresh never carries over a re-creation.
		refreshPending = false;
		// When no manager load is running, an expandable playlist is requested from the manager's
		// saved file and the list fills in when PLAYLIST_LOADED arrives. Any other playlist is
		// built at once from the four track arrays.
		if (!Audio280980_PlaylistManager.isLoading(this)) {
			boolean isExpandable = Playlist.isExpandable(this,
				R.array.Audio280980_track_types,
				R.array.Audio280980_track_files);
			playlistExpandable = isExpandable;
			if (playlistExpandable) {
				needRefresh = true;
				// One day of saved-playlist age.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// With the info dialog showing or being fetched, the load gets a max age of 0
				// instead of a day.
				if (showingTrackInfo || tempShowingInfo)
					maxAge = 0;
				startPlaylistLoad(maxAge);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path =
					"Audio280980/playlist_766604_672015_280980";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio280980_track_files,
					R.array.Audio280980_track_titles,
					R.array.Audio280980_track_descriptions,
					R.array.Audio280980_track_types);
				// The built playlist takes its shuffle and repeat modes from the preferences, not
				// from the resources.
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else {
			// A load is already running, so the result will arrive through the receiver. On a
			// fresh start expandability is computed here; after re-creation the saved values stay.
			if (savedInstanceState == null) {
				boolean isExpandable = Playlist.isExpandable(this,
					R.array.Audio280980_track_types,
					R.array.Audio280980_track_files);
				playlistExpandable = isExpandable;
				needRefresh = isExpandable;
			}
			// Shows the refresh progress while the manager is still expanding; if the menu is not
			// built yet, this only sets startProgressWhenReady.
			if (Audio280980_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
		// repaints later with a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
	 * loads. Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView; onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate
					(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView
					(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
						int whichButton)
					{
						// Dismissing by OK or by cancel clears the flag that onSaveInstanceState
						// stores and onPrepareDialog requires.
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the info task and removes dialog 3 so it is
				// rebuilt next time. With no task running, the cancel only closes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is kept as an always-shown toolbar action or removed, and the refresh item is kept
	 * only while needRefresh holds. A progress request made before the menu existed starts once
	 * refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu XML resource
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task and drops the service reference after the superclass tears
	 * down; onStop has already unbound the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		String message;
		// handled stays true for items fully dealt with here. false passes the item to the
		// superclass, whose result becomes the return value.
		boolean handled = true;
		Playlist.RepeatMode repeatMode;

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Shuffle items change the mode and still go to the superclass, because handled is set
			// to false.
			case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

			case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

			// Repeat items apply only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

			case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

			case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

			// Refresh saves the scroll and playback state, then asks the manager to expand the
			// playlist again; progress shows until PLAYLIST_EXPANDED or an expand error arrives.
			case R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;

			// Builds the share text from the service's now-playing text when a track is loaded,
			// skipping the no-track placeholder, or else from the local current item. If the text
			// is still empty, the app-name text is used.
			case R.id.share: {
				message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// For an item whose isShoutcast() is true, its location is appended after a
					// space.
					if (currentItem != null && currentItem.isShoutcast()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.location;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					final Intent service = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(service);
				}
			break;

			default:
				handled = false;
				break;
		}
		if (!handled)
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else
				return false;
		return true;
	}

	/**
	 * Saves the scroll position and playback state each time the screen loses the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills the info dialog only while showingTrackInfo is set. Each section's
				// heading, underline and text are shown together when its value is non-empty and
				// hidden together otherwise.
				if
				(
					showingTrackInfo &&
						trackInfoView != null
				)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title;
						// An empty or missing title shows the no-title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadView != null)
							artistHeadView.setVisibility(View.VISIBLE);
						if (artistUnderline != null)
							artistUnderline.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadView != null)
							artistHeadView.setVisibility(View.GONE);
						if (artistUnderline != null)
							artistUnderline.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}
					View albumHeadView = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadView != null)
							albumHeadView.setVisibility(View.VISIBLE);
						if (albumUnderline != null)
							albumUnderline.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadView != null)
							albumHeadView.setVisibility(View.GONE);
						if (albumUnderline != null)
							albumUnderline.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}
					View yearHeadView = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadView != null)
							yearHeadView.setVisibility(View.VISIBLE);
						if (yearUnderline != null)
							yearUnderline.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadView != null)
							yearHeadView.setVisibility(View.GONE);
						if (yearUnderline != null)
							yearUnderline.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}
					View streamHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View streamUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView streamInfoView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (streamHeadView != null)
							streamHeadView.setVisibility(View.VISIBLE);
						if (streamUnderline != null)
							streamUnderline.setVisibility(View.VISIBLE);
						if (streamInfoView != null) {
							streamInfoView.setText(trackInfoShoutcast);
							streamInfoView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (streamHeadView != null)
							streamHeadView.setVisibility(View.GONE);
						if (streamUnderline != null)
							streamUnderline.setVisibility(View.GONE);
						if (streamInfoView != null)
							streamInfoView.setVisibility(View.GONE);
					}
					View descHeadView = trackInfoView.findViewById(R.id.description_heading);
					View descUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeadView != null)
							descHeadView.setVisibility(View.VISIBLE);
						if (descUnderline != null)
							descUnderline.setVisibility(View.VISIBLE);
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the dialog's views have been laid out.
							final ScrollView scroll = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descHeadView != null)
							descHeadView.setVisibility(View.GONE);
						if (descUnderline != null)
							descUnderline.setVisibility(View.GONE);
						if (descView != null)
							descView.setVisibility(View.GONE);
					}
				}
				break;

			// Dialog 3 starts the fetch for pendingItem. With no item, for example after a cancel
			// cleared it, the dialog removes itself on the next handler turn.
			case 3: {
				final AudioItem item = pendingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}
				// A live stream gets a metadata fetch only if its location is not lastBadHtml;
				// otherwise the dialog is filled straight away with PlaybackItem.empty().
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.location)) {
						// Go get the stream metadata
						pendingItem = item;
						// The callback passes the fetched metadata to showTrackInfo, which moves
						// the UI work onto the handler.
						InfoLoadTask.Callback streamListener = new InfoLoadTask.Callback() {
							@Override
							public void onInfoLoaded(PlaybackItem metadata) {
								showTrackInfo(item, metadata);
							}
						};
						AudioDialogCallbacks streamTask = new AudioDialogCallbacks(streamListener);
						infoTask = streamTask;
						streamTask.execute(item.location);
						return;
					}
					showTrackInfo(item, PlaybackItem.empty());
					return;
				}
				// Other items take one of two routes: assets are read through a file descriptor,
				// and everything else goes through RemoteInfoTask with the location. infoTask
				// holds whichever task runs, so the cancel listener and onDestroy can stop it.
				pendingItem = item;
				InfoLoadTask.Callback listener = new InfoLoadTask.Callback() {
					@Override
					public void onInfoLoaded(PlaybackItem metadata) {
						showTrackInfo(item, PlaybackItem.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = item.location;
						// The asset path is the playlist folder plus the location when a folder is
						// set; for example, folder "tracks" and location "a.mp3" open
						// "tracks/a.mp3". With a null or empty folder, the location is used as is.
						String assetsFolder = playlist.folder;
						String fileName =
							assetsFolder != null &&
							!"".equals(assetsFolder) ?
							assetsFolder + "/" + uri :
								uri;
						assetTask.execute(getAssets().openFd(fileName));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask uriTask = new RemoteInfoTask(listener);
				infoTask = uriTask;
				uriTask.execute(item.location);
				return;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int toCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(toCheck);
				if
				(
					menuItem != null
				)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int toCheck = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						toCheck = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						toCheck = R.id.repeat_mode_single;
						break;
				}
				menuItem = subMenu.findItem(toCheck);
				if
				(
					menuItem != null
				)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context menu groups, which requestStorageThenSet passes on as
	 * permission request codes. A grant finishes the pending set-as-sound with the stored
	 * position. The pending pair is cleared on every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult
		(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's status decides the refresh: EXPANDED
	 * re-runs the expansion and SAVED reloads the file with a one-day max age. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio280980_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				startPlaylistExpand();
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingConfig before the superclass builds the retained instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog text, the pending fetch item, the refresh flags and the title under
	 * the keys onCreate reads. The key names must match on both sides, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise no offset is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The streaming mode is re-read on each start, so a change made elsewhere applies on
		// return.
		streamMode = PodcastPreferences.getStreamingMode(this);
		// Binds at most once per start cycle; onServiceConnected then adopts or seeds the service
		// playlist.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed
			Intent serviceIntent = new Intent(
				ACTION_START,
				null,
				this,
				AudioService.class
			);
			serviceIntent.putExtra(PLAYER_TYPE, 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations pair up across start and stop.
		if (audioReceiver == null) {
			// Register to receive certain intents from the service
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			// Register to receive certain intents from the service
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			// Register to receive certain intents from the service
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the seek bar and buttons; before the bind completes, this only disables the
		// seek bar.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written back to the manager's file on stop, unless a save is
		// already running.
		if (playlistExpandable && !Audio280980_PlaylistManager.isSaving(this))
			savePlaylistFile();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// After unbinding, service calls stop until the next onStart; both bind flags are reset so
		// that start binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped, so setTrackTitle and updateProgressUi look them up afresh
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		// A paused service starts the blinking again when the activity binds on its next start.
		stopBlinking();
	}

	/**
	 * -1 means no toolbar colour was found, which leaves the control bar background unchanged. The
	 * accent is passed on even when it is -1, which makes applyThemeColors fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(newAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binding callbacks for AudioService; the binder carries a reference to the service instance
	 * in serviceRef.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			// A paused service makes the current time blink, as in the receiver's Paused branch.
			if (audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			// Copy the playlist that is in the service
			if
			(
				playlist != null &&
					audioService != null
			)
			{
				// An empty or missing service playlist is seeded with this screen's list. A
				// service that already holds the same list is adopted instead, so this screen and
				// the service share one instance with the service's current index and state. A
				// service on a different list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
						.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that finished before the bind plays track 0 now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio280980_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Maps service broadcasts to UI updates, but only while the service is running this playlist;
	 * broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist())
				return;
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				// valueOf needs the STATE extra to name an AudioService.State constant. A missing
				// extra throws NullPointerException and an unknown name throws
				// IllegalArgumentException.
				AudioService.State state = AudioService.State.valueOf(strState);

				switch (state) {
					case Playing:
						updateProgressUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;

					// On stop, the seek bar and time reset and the title is cleared, unless it
					// already shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// While preparing, the title shows the service's now-playing text and the
					// progress restarts at 0:00 with the pause button showing.
					case Preparing:
						if (audioService != null) {
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change, so each row's playing state follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// Position updates carry the playback position in the SEEK_POSITION extra, default 0,
			// and it drives both the seek bar and the time label.
			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev672015.app766604.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String newTime = TimeFormatter.format(seekPosition);
					setCurrentTime(newTime);
				}
				return;
			}
			// Empty text becomes the no-track string. While the service is stopped, non-empty text
			// is blanked unless the title already shows the no-track string. For example, a title
			// of "Song A" on stop gives an empty title, while a no-track title is replaced by the
			// new text.
			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (BROADCAST_TRACK_CHANGED.equals(action)) {
				return;
			}
			// An error message, when present, replaces the title.
			if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev672015.app766604.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				return;
			}
		}
	}

	/**
	 * Registered for RINGTONE_SET and RINGTONE_ERROR while the screen is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
			}
			else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track arrays and to save it as
	 * Audio280980_playlist.json afterwards. A playlist built from the storage path and the current
	 * modes is first placed in the manager's static slot, before startService. Progress shows
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
			"com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio280980_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path =
			"Audio280980/playlist_766604_672015_280980";
		builder.updateMode =
		Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio280980_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio280980_track_files);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio280980_track_titles);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio280980_track_descriptions);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio280980_track_types);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME",
			"Audio280980_playlist.json");
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Requests the saved playlist file. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the second makes the receiver start an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.LOAD",
			null,
			this,
			Audio280980_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME",
			"Audio280980_playlist.json");
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist replaces the local one but keeps the modes from preferences; it is
			// synced into the service and saved straight back to the file.
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list; a service with no playlist counts as the same.
				boolean servicePlaylistIsSame = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist resultPlaylist = Audio280980_PlaylistManager.getLoadedPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					savePlaylistFile();
					// The service takes the new list again when it had none or had the old one,
					// and its error count is zeroed.
					if (servicePlaylistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateProgressUi();
					// Restores the blinking time when the service is paused on this list.
					if (audioService != null && isServicePlayingPlaylist()
						&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// There is no usable saved file, so the playlist is rebuilt by expansion.
				startPlaylistExpand();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {
				// Same steps as a load, but without saving here, since the expand intent already
				// asked the manager to save. The refresh progress stops whether or not a playlist
				// came back.
				boolean servicePlaylistIsSame = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist resultPlaylist = Audio280980_PlaylistManager.getLoadedPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					if (servicePlaylistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshProgress();
			}
			else if (PLAYLIST_SAVED.equals(action)) {
				return;
			}
			else if (PLAYLIST_ERROR.equals(action)) {
				// The STATUS extra names a PlaylistStatus constant. Only an expand error stops the
				// progress; load and save errors leave the screen as it is.
				String statusString = intent
				.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;

						case ERROR_LOADING:
						case ERROR_SAVING:
							return;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles AudioCacheService entries with the playlist and the player off the main thread.
	 * activity must be set before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio280980 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Without a playlist or a bound cache service, nothing changes and the result is
			// false.
			Playlist thisPlaylist = activity.playlist;
			boolean retValue = false;
			if (thisPlaylist != null && activity.cacheService != null) {
				// Storage and download conditions are read once per run, not once per item.
				boolean storageReady = NetworkChecker.isStorageReady();
				boolean allowDownload = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					// Player state is mirrored only when the service runs this list; otherwise the
					// current item is AudioItem.empty(), which is matched against each row.
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = activity.playlist.size();
					// Stops early when cancelled. retValue turns true whenever an entry changes,
					// and that is what makes onPostExecute redraw.
					for (int i = 0; i < cnt && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.location;
						boolean isCurrent = item.isSameTrack(currentItem);

						// If the item is cached, check its protection and state
						if (activity.cacheService.hasItem(uri)) {
							// For a cached entry, three checks run. The cached flag is dropped
							// when the file is gone. A QUEUED entry starts downloading when
							// downloads are allowed. A PLAYING or STREAMING entry that is not the
							// service's current track drops to STOPPED.
							CacheItem ci = activity.cacheService.getItem(uri);
							// The cached flag is cleared unless storage is ready and the cached
							// file exists.
							if (ci.cached && !(storageReady && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setCompleted(uri, false);
								retValue = true;
							}
							CacheItem.Status state = ci.status;
							if (allowDownload && state == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.location, false, false);
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
								&& (!isServicePlaylist || !isCurrent))
							{
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								retValue = true;
							}
						}

						// Mirror the player state on the current item
						if (isServicePlaylist && isCurrent) {
							// The current track's entry gets STREAMING or PLAYING while the player
							// plays and PAUSED while it is paused; a stopped player leaves the
							// entry as it was.
							CacheItem.Status desiredState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									desiredState = CacheItem.Status.STREAMING;
								else
									desiredState = CacheItem.Status.PLAYING;
							}
							else if (activity.audioService.isPaused())
								desiredState = CacheItem.Status.PAUSED;
							else
								continue;
							activity.cacheService.setStatus(uri, desiredState);
							retValue = true;
						}
					}
				}
				else {
					// With no bound player, only stale cached flags are cleared.
					int cnt = activity.playlist.size();
					for (int i = 0; i < cnt && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.location;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
								&& !(storageReady && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setCompleted(uri, false);
								retValue = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(retValue);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the rows only when an entry changed and the task was not cancelled.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator and
	 * commits the name to the getPrefs file. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local list first. The service's list is shuffled only when
	 * its order differs from the local one. After onServiceConnected both are one instance, so the
	 * local shuffle has already reordered it and hasSameOrder prevents a second reorder.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Second permission step of set-as-sound. Without WRITE_EXTERNAL_STORAGE it asks for the
	 * permission, showing a rationale dialog first when the platform advises one, and
	 * onRequestPermissionsResult finishes the job. With the permission already granted, it maps
	 * the group to a RingtoneManager type at once and clears the pending pair.
	 */
	private void requestStorageThenSet(
		final int requestCode,
		final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
				getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field rather than the parameter because the dialog
									// answer comes later; a negative answer or a cancel clears the
									// pending pair.
									ActivityCompat
									.requestPermissions(Audio280980.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		int type;
		switch (requestCode) {
			case 1:
				type = RingtoneManager.TYPE_RINGTONE;
				setAsSound(itemIndex, type);
				break;
			case 2:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(itemIndex, type);
				break;
			case 3:
				type = RingtoneManager.TYPE_ALARM;
				setAsSound(itemIndex, type);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int idString;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				idString = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				idString = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				idString = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(idString);
	}

	/**
	 * Checks in order: external storage mounted, a valid position with an item, not a live stream,
	 * and a telephony radio for ringtones. Each failure shows a toast, naming the sound type where
	 * the message has a slot for it. The item, the playlist folder and the type go to
	 * SetRingtoneService as extras.
	 */
	private void setAsSound(final int index, int type) {
		boolean sdCardExists = Environment.MEDIA_MOUNTED.equals
			(Environment.getExternalStorageState());
		if (!sdCardExists) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (
		playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev672015.app766604.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" from only the non-empty parts; for example, title
	 * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". The location
	 * follows when isShoutcast() is true, and without a title the location alone is used. The text
	 * is always formatted into R.string.listening_to, even when it is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear)
							text = text + ", " + year;
					}
					else
						if (hasArtist) {
							text = text + artist;
							if (hasYear)
								text = text + ", " + year;
						}
						else
							if (hasYear)
								text = text + year;
					text = text + ")";
				}
				if (item.isShoutcast()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.location;
				}
			}
			else {
				String uri = item.location;
				if (uri != null && uri.length() > 0) {
					text = item.location;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * A swatch of -1 takes the foreground colour of the toolbar theme; any other swatch is used as
	 * the colour itself. dimColor is the theme's inactive variant of that colour, or equals it
	 * when the theme attribute is missing. Play, pause, prev, next and the time and title texts
	 * use highlightColor, and the shuffle and repeat indicators use dimColor.
	 */
	private void applyThemeColors(int swatch) {
		if (swatch == -1) {
			// Get the toolbar theme
			int toolbarResId = ThemeUtils.getResourceAttr(this,
				R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				highlightColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarResId));
			}
		}
		else {
			highlightColor = swatch;
		}
		dimColor = highlightColor;
		// Get the toolbar theme
		int toolbarResId = ThemeUtils.getResourceAttr(this,
			R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarResId), highlightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(highlightColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(highlightColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(highlightColor);
	}

	/**
	 * The stored preference wins and defaults to SEQUENTIAL. Because valueOf never returns null,
	 * the playlist and service fallbacks run only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (sp != null)
			mode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same lookup for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode mode = null;
		if (sp != null)
			mode = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist state and
	 * current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by whichButton; the cancel listener
	 * covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
		.show();
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * First permission step. It asks the user, then opens the system write-settings screen for
	 * this package, and onActivityResult reads the answer back. A no or a cancel clears the
	 * pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String message =
		getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent
								(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev672015.app766604"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The result code is not used. canWriteSettings is checked again, and when access was granted
	 * with a request still pending, the storage step continues.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageThenSet(pendingRequestCode,
						pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * SHUFFLE tints the current image with highlightColor; SEQUENTIAL resets the shuffle image and
	 * tints it with dimColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int imageResId;
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = highlightColor;
					break;

				case SEQUENTIAL:
					imageResId = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					color = dimColor;
					break;

				default:
					imageResId = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one image. ALL_TRACKS and OFF use the plain repeat image,
	 * highlighted for ALL_TRACKS and dimmed for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			int imageResId;
			switch (repeatMode) {
				case ALL_TRACKS:
					imageResId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					indicator.setColorFilter
						(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = highlightColor;
					break;

				case ONE_TRACK:
					imageResId = R.drawable.ic_repeat_one_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					color = highlightColor;
					break;

				case OFF:
					imageResId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					color = dimColor;
					break;

				default:
					imageResId = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators follow the stored values rather than
	 * the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True when the bound service holds a list that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	// Hands the loaded playlist to the service, keeping its current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list neither matches this screen's playlist nor isSameAs the new one,
		// it returns without handing anything over. Otherwise it looks for the service's track in
		// the new list. The service's own index is kept if the item there is still the current
		// item; otherwise the current item is searched for by item, then by location, so a track
		// that moved from position 3 to 5 is found at 5. The player state is copied before the
		// service takes the list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(item.location);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the service's
	 * path for that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Playing counts only while the service runs this list; then pause replaces play, otherwise
	 * play is shown.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean playing = isPlaying;
		if (playing)
			playing = isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * If the menu has not created the refresh item yet, startProgressWhenReady records the request.
	 * onCreateOptionsMenu then starts the progress once it finds the item.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The playlist reaches the manager through its static setLoadedPlaylist slot, set before the
	 * SAVE intent; the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		// Save the playlist to a file so it will be reloaded the next time
		Intent intent = new Intent(
			"com.mivorio.dev672015.app766604.Audio280980.PlaylistManager.action.SAVE",
			null,
			this,
			Audio280980_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME",
			"Audio280980_playlist.json");
		Audio280980_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Selects the position first, then needs a row item from the adapter and a bound service; if
	 * either is missing it stops after the selection. The service gets the playlist, a zeroed
	 * error count and auto-resume off before the play intent.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		if (item == null)
			return;
		if (audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoResume(false);
		final Intent service = new Intent(audioService.getPlayAction(), null,
			this, audioService.getClass());
		service.putExtra(TRACK_INDEX, trackIndex);
		startService(service);
		// This will force it to be reset
		trackTitleView = null;
		// Nulling trackTitleView makes updateProgressUi set the title again. If the service is not
		// bound yet, the play intent itself is used to bind, and onServiceConnected refreshes the
		// UI.
		if (!serviceBound) {
			bindRequested = true;
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateProgressUi();
		}
	}

	/**
	 * Looks the seek bar up on each call, and it stays disabled unless the service runs this list.
	 * With a loaded track, the maximum is the duration, and a position or duration of -1 shows
	 * 0:00. While playing, progressUpdater is posted to run after one second.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				return;
			}
		}
		else
			return;
		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getCurrentPosition();
			String positionStr;
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				positionStr = TimeFormatter.format(currentPosition);
			}
			else {
				seekBar.setProgress(0);
				positionStr = "0:00";
			}
			setCurrentTime(positionStr);
			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
			seekBar.setProgress(0);
		// Only user drags seek, and only while the service runs this list; the time label follows
		// the drag either way.
		seekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onProgressChanged(SeekBar sb, int offset, boolean manuallyChanged) {
				if (manuallyChanged && audioService != null) {
					if (isServicePlayingPlaylist())
						audioService.seekTo(offset);
					String currentTimeText = TimeFormatter.format(offset);
					setCurrentTime(currentTimeText);
				}
			}
		});
		updatePlayControls(audioService.isPlaying());
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The blinker may have left the time hidden, so it is made visible again; this needs the time
	 * view to have been looked up already.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText keeps the text for saving and for the stop checks, even when the view is not
	 * found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService
			(Context.TELEPHONY_SERVICE);
		// Devices without a telephony radio report PHONE_TYPE_NONE
		return ((telephony == null) ||
			(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * A null location never counts as new, so it gets no metadata fetch.
	 */
	private boolean isNewHtml(String location) {
		return (location != null && !location.equals(lastBadHtml));
	}

	/**
	 * With metadata, the title gains the stream title after two line breaks, and the status
	 * section lists the online state, listener figures and bitrate; the metadata check compares by
	 * reference with PlaybackItem.empty(). Artist, album and year are always blanked, and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, PlaybackItem playbackItem) {
		String infoString;
		if (playbackItem != null && playbackItem != PlaybackItem.empty()) {
			String lineDelim = System.getProperty("line.separator");
			if (playbackItem.getStreamTitle().length() > 0)
				trackInfoTitle = item.title + lineDelim + lineDelim + playbackItem.getStreamTitle();
			else
				trackInfoTitle = item.title;
			String onlineStatus;
			if (playbackItem.status != 0)
				onlineStatus = getString(R.string.metadata_status_online);
			else
				onlineStatus = getString(R.string.metadata_status_offline);
			infoString = onlineStatus + lineDelim + getString
				(R.string.metadata_current_listeners,
				playbackItem.currentListeners, playbackItem.uniqueListeners) +
				lineDelim + getString
				(R.string.metadata_peak_listeners, playbackItem.peakListeners) +
				lineDelim + getString
				(R.string.metadata_max_listeners, playbackItem.maxListeners) +
				lineDelim + getString
				(R.string.metadata_bitrate, playbackItem.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			infoString = "";
		}
		trackInfoShoutcast = infoString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the running task and pending item at once, so a later cancel of dialog 3 finds no
	 * task.
	 */
	void showTrackInfo(final AudioItem item, final PlaybackItem playbackItem) {
		infoTask = null;
		pendingItem = null;
		// The result may arrive on a background thread, so the UI work runs through the handler
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Removes the progress dialog, fills the fields, resets the scroll to the top
					// and opens dialog 2.
					removeDialog(3);
					fillTrackInfo(item, playbackItem);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that gave no metadata is shown at once next time.
					if (item.type.isLiveStream() && playbackItem == PlaybackItem.empty() && isNewHtml(item.location))
						lastBadHtml = item.location;
				}
			});
		}
	}

	/**
	 * One runnable instance is reused, so each repost schedules the same updater.
	 */
	private ProgressUpdater progressUpdater = new ProgressUpdater();

	/**
	 * Moves the seek bar and time label once per second while the service plays; once playback
	 * stops it is not reposted and the chain ends.
	 */
	private class ProgressUpdater implements Runnable {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				String currentTimeText = TimeFormatter.format(currentPosition);
				setCurrentTime(currentTimeText);
			}
			else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}

	/**
	 * Flips the current time label between visible and invisible on each run; blinkOn holds the
	 * state the next run applies.
	 */
	private RepeatingRunnable blinker = new RepeatingRunnable(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created during construction of the activity, so posted runnables run on the thread that
	 * created it.
	 */
	private final Handler handler = new Handler();
	private boolean blinkOn = false;
	/**
	 * Location of the last live stream that gave no metadata, saved as "LastBad7Html"; volatile
	 * makes each write visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Text shown by dialog 2, filled by fillTrackInfo and saved across re-creation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; it is saved as a Parcelable so a re-created activity knows
	 * a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	InfoLoadTask infoTask;
}
