/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, keeping one shared
 * playlist in a static field. Each status change is committed to a private SharedPreferences file
 * so other components can poll it through readStatus, and each outcome is sent as a broadcast.
 * LOAD reads a stored playlist if it is within a maximum age. EXPAND builds a new playlist from
 * four string-array resources plus the current playlist's metadata and can save the result, while
 * SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main thread,
 * because intents reach onHandleIntent one at a time and a queued CANCEL would run only after the
 * job it should stop.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280977_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers; it is replaced only after a successful LOAD or
	 * EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper _cw) { return readStatus(_cw) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper _cw) { 
		PlaylistStatus currentStatus = readStatus(_cw);
		// EXPANDING counts as loading here and as saving in isSaving, so both checks report true
		// during an expand.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper _cw) { 
		PlaylistStatus currentStatus = readStatus(_cw);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper _cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = _cw.getSharedPreferences("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager", MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			// A missing key gives UNKNOWN, but a stored name that is not a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist _p) {
		currentPlaylist = _p;
	}

	public Audio280977_PlaylistManager() {
		super("Audio280977_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String iAction = intent.getAction();
			if("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.action.CANCEL".equals(iAction)) {
				cancelled = true;
				if(loader != null) {
					// Marking the store cancelled makes loader.isCancelled() true, which
					// loadPlaylist and the LOAD branch check after reading.
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued through super; onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is writing during SAVING is left to finish, while a running or pending
		// expander is always cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		} 
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String _filename, String _playlistId) {
		Intent intentError = new Intent();
		intentError.setAction("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which operation failed and why.
		intentError.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS", status.name());
		if(_filename != null) {
			intentError.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", _filename);
		}
		if(_playlistId != null) {
			intentError.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
		}
		sendBroadcast(intentError);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86,400,000 ms is 24 hours.
				long ttl = intent.getLongExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, ttl);
					// Cancellation is checked before the result, so a playlist that was fully read
					// is still discarded once CANCEL arrives.
					if(cancelled || 
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(p != null) {
						// broadcast valid playlist
						if(p != null) {
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							intentPlaylistLoaded.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentPlaylistLoaded);
						}
					} else {
						// broadcast error
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why nothing was loaded.
						intentPlaylistNotLoaded.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.STATUS", status.name());
						intentPlaylistNotLoaded.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentPlaylistNotLoaded);
					}

				}
				return;
			} else if ("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int arrayIdFiles = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILES_RES_ID", 0);
					int arrayIdTitles = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TITLES_RES_ID", 0);
					int arrayIdDescriptions = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int arrayIdTrackTypes = intent.getIntExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String outputFilename = intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string check; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(outputFilename)) && intent.getBooleanExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								expander.artist = currentPlaylist.artist;
								expander.imageUri = currentPlaylist.imageUri;
								expander.album = currentPlaylist.album;
								expander.genre = currentPlaylist.genre;
								p = expander.expand(
										res.getStringArray(arrayIdFiles), 
										res.getStringArray(arrayIdTitles),
										res.getStringArray(arrayIdDescriptions), 
										res.getStringArray(arrayIdTrackTypes))
										.getPlaylist();
							}
						}
					}
					// An expander cancelled mid-run wins over any playlist it returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(p != null) {
						// broadcast valid playlist
						setStatus(PlaylistStatus.EXPANDED);
						if(p != null) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio280977_PlaylistManager.currentPlaylist = p;
							intentPlaylistExpanded.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(intentPlaylistExpanded);
						}
						
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// broadcast before the save's own broadcast.
						if(saveAfterExpanding) {
							savePlaylist(p, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			} else if ("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever the static playlist holds; a null playlist ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else {
				if ("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.action.CANCEL".equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}
	}

	private Playlist loadPlaylist(String _filename, long ttl) {
		Playlist result = null;
		// A fresh store per load replaces the previous one, so a CANCEL or onDestroy acts on this
		// load.
		loader = new Playlist.PlaylistStore();
		if(loader != null) {
			try {
				long loadStarted = System.currentTimeMillis();
				loader.readHeader(this, _filename);
				// Returns null: a failed open stores ERROR_LOADING, and a cancelled one leaves the
				// status to the caller.
				if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed()) return result;
				// Example: a start of 1,000,000 and timestamp of 900,000 give 100,000 ms, which is
				// fresh under a 24-hour limit. A negative age counts as stale, and a stale
				// playlist is never read.
				long elapsed = loadStarted - loader.timestamp;
				// A ttl of zero or less turns the age check off, so any readable playlist is
				// returned as FRESH.
				if(ttl > 0 && (elapsed < 0 || elapsed > ttl)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return result;
	}

	private void savePlaylist(Playlist _p, String _filename) {
		// A null playlist or a null or empty filename fails before any store is created.
		if(_p == null || _filename == null || "".equals(_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in loader so CANCEL can mark it, though onDestroy skips it while
			// SAVING.
			loader = new Playlist.PlaylistStore(_p);
			if(loader != null) {
				try {
					loader.save(this, _filename);
					// SAVED is committed before the broadcast, so a receiver calling readStatus
					// sees the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent intentPlaylistSaved = new Intent();
					intentPlaylistSaved.setAction("com.mivorio.dev672015.app766604.Audio280977.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistSaved.putExtra("com.mivorio.dev672015.app766604.PlaylistManager.extra.FILENAME", _filename);
					sendBroadcast(intentPlaylistSaved);
				} catch (IOException e) { 
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(_filename, null);
				}
			}
		}

	}

}
