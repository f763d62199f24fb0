/*
 * Keeps an in-memory cache of audio items keyed by remote URI and coordinates other services that
 * download files, delete files, and load or save the cache to a named file. Callers use the public
 * methods through the binder, or send action intents to onStartCommand; the work is started with
 * startService, and the results come back as broadcasts to three inner receivers registered in
 * onCreate. Those receivers update the shared cacheMap and the loading, saving and pending fields,
 * then send AudioCache-level broadcasts. Switching to another cache file saves the loaded file
 * first and starts loading the new one only after the save reports saved, error or cancelled.
 */
package com.mivorio.dev672015.app766604;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the AudioCacheStore for bound clients by passing each store call to cacheMap. When
 * cacheMap is null, which is the case after onDestroy, each call returns an empty default or does
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Handles the loader's LOADED, ERROR and CANCELLED broadcasts. Each one is acted on only when
     * its FILENAME extra equals loadingFileName, so results from an earlier or superseded load are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            boolean isLoaded = "com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.LOADED".equals(action);
            if (isLoaded) {
                // Handle reception of LOADED broadcast
                String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the broadcast. The listener
                    // set in onCreate belonged to the old map, which is why a new one is attached
                    // below.
                    cacheMap = (AudioCacheMap)(i.getParcelableExtra("com.mivorio.dev672015.app766604.extra.AUDIO_CACHE"));
                    // The pending request is cleared when it names the file just loaded, so a
                    // later save result does not start the same load again.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // Uses the same forwarding as onCreate: each status change is broadcast and
                    // then passed to the bound listener, if there is one.
                    cacheMap.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri,
                                                          CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null)
                                listener.onStatusChanged(fromUri, status);
                        }
                    });
                    // LOADED is broadcast before the loading fields are reset, so a receiver that
                    // calls back into the service still sees this load as in progress.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else {
                boolean isError = "com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.ERROR".equals(action);
                if (isError) {
                    // Handle broadcast of error condition
                    String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                }
                else {
                    boolean isCancelled = "com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.CANCELLED".equals(action);
                    if (isCancelled) {
                        // Handle broadcast of cancelled load operation
                        String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                        if (fileName != null && fileName.equals(loadingFileName)) {
                            broadcastCancelled(fileName);
                            loading = false;
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's SAVED, ERROR and CANCELLED broadcasts for the file in savingFileName.
     * Whichever of the three arrives, the file left pending by requestCache is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            boolean isSaved = "com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.SAVED".equals(action);
            if (isSaved) {
                // Handle reception of SAVED broadcast
                String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // For example, with "a.dat" loaded, requestCache("b.dat") sets pending to
                    // "b.dat" and saves "a.dat". When SAVED for "a.dat" arrives,
                    // startLoad("b.dat") runs and pending is then emptied.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else {
                boolean isError = "com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.ERROR".equals(action);
                if (isError) {
                    // Handle broadcast of error condition
                    String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {
                        broadcastError();
                        saving = false;
                        savingFileName = "";
                        // The pending load goes ahead even though the save of the previous file
                        // failed.
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                else {
                    boolean isCancelled = "com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.CANCELLED".equals(action);
                    if (isCancelled) {
                        // Handle broadcast of cancelled save operation
                        String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
                        if (fileName != null && fileName.equals(savingFileName)) {
                            broadcastCancelled(fileName);
                            saving = false;
                            savingFileName = "";
                            if (pendingFileName != null && pendingFileName.length() > 0) {
                                startLoad(pendingFileName);
                                pendingFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. URIs that are null, empty or not present in cacheMap are
     * ignored, so downloads started elsewhere do not create entries here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            boolean actionMatches = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADING".equals(action);
            if (actionMatches) {
                String fromUri = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI");
                // A non-empty URI is required before the map lookup. An empty URI would never
                // match a cache entry.
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        // File was actually found in our list
                        String toPath = i.getStringExtra("com.mivorio.dev672015.app766604.extra.TO_PATH");

                        // Update cache data
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Broadcast status
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This check is separate from the DOWNLOADING one above. A DOWNLOADING intent
            // therefore also falls into the else chain below, where it matches neither CANCELLED
            // nor ERROR.
            actionMatches = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADED".equals(action);
            if (actionMatches) {
                // Set item as downloaded and fire event to registered listener
                String fromUri = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        // File was actually found in our list
                        String toPath = i.getStringExtra("com.mivorio.dev672015.app766604.extra.TO_PATH");

                        // Update cache data
                        cacheMap.setCompleted(fromUri, true);
                        // Both completed and status are set. Completed is what deleteFile later
                        // resets to false.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Pass on whether playback was requested
                        boolean autoPlay = i.getBooleanExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", false);

                        // Broadcast result
                        broadcastDownloaded(fromUri, toPath, autoPlay);
                    }
                }
            }
            else {
                // A cancelled download only changes the item's status. No AudioCache broadcast is
                // sent directly from this branch.
                actionMatches = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.CANCELLED".equals(action);
                if (actionMatches) {
                    // Mark item as cancelled
                    String fromUri = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (cacheMap.hasItem(fromUri)) {
                            // File was actually found in our list - update its status
                            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        }
                    }
                }
                else {
                    actionMatches = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.ERROR".equals(action);
                    if (actionMatches) {
                        // Mark item as error and fire event to registered listener
                        String fromUri = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (cacheMap.hasItem(fromUri)) {
                                // File was actually found in our list
                                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                                // Broadcast the error, with its message if there is one
                                String errorMessage = i.getStringExtra("com.mivorio.dev672015.app766604.extra.ERROR_MESSAGE");
                                // The text goes through broadcastError(String), which places it in
                                // the FILE extra of the ERROR broadcast. With no text, FILE is
                                // sent empty.
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    broadcastError(errorMessage);
                                } else {
                                    broadcastError();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcasts status change for file
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        // The status is sent as its enum constant name, not as the enum itself, so receivers
        // compare or parse the name.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    // Broadcasts that a cache load or save was cancelled
    final void broadcastCancelled(String fileName) {
        // Used for both load and save cancellations. Receivers tell them apart only by the file
        // name.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    // Broadcasts file previously downloaded
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        // Re-sends the downloader's result under the AudioCache action, keeping the source URI,
        // the local path and the autoplay flag.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev672015.app766604.extra.TO_PATH", toPath);
        i.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }

    // Broadcasts file is currently downloading
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev672015.app766604.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    // Broadcasts an error
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error without a message. broadcastError(String) sends the
        // same action with text in this extra.
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILE", "");
        sendBroadcast(i);
    }

    // Broadcasts an error, passing the message in the file extra
    final void broadcastError(String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILE", message);
        sendBroadcast(i);
    }

    /**
     * Sent once the saver confirms the file named in savingFileName.
     */
    final void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    /**
     * Sent after cacheMap has been replaced by the loaded map and its listener attached.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev672015.app766604.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    /**
     * Requires a non-empty name and a map. The call is ignored when the same file is already being
     * saved. The current map goes to AudioCacheSaver as a parcelable extra.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev672015.app766604.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.mivorio.dev672015.app766604.extra.FILENAME", fileName);
            // The saving fields are set before the service starts so the saver receiver can match
            // the result by name.
            saving = true;
            savingFileName = fileName;
            this.startService(intent);
        }
    }

    // Implementation of the AudioCacheStore interface
    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map, an empty CacheItem is returned instead of null.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        // With no map, an empty path is returned.
        if (cacheMap != null)
            return cacheMap.getCacheDirPath();
        else
            return "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Holds a single observer. Setting a new one replaces the old one, and null removes it.
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fromUri, int position) {
        if (cacheMap != null)
            cacheMap.setPosition(fromUri, position);
    }

    @Override
    public final void setPositionAndStatus(String fromUri, int position, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setPositionAndStatus(fromUri, position, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cacheMap != null)
            cacheMap.setPath(fromUri, toPath);
    }

    @Override
    public final void setCompleted(String fromUri, boolean completed) {
        if (cacheMap != null)
            cacheMap.setCompleted(fromUri, completed);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.hasItem(fromUri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        else
            return false;
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getStatus(fromUri);
        // NONE is the status reported when there is no map.
        return CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            if (cacheMap != null)
                return cacheMap.getFilePath(fromUri);
        }
        // An empty string means no path is known, which is also the result once the map is gone.
        return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cacheMap != null) {
            if (cacheMap != null)
                return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final String allocatePath(String fromUri) {
        // With no map, no path can be allocated and an empty string is returned.
        if (cacheMap != null)
            return cacheMap.allocatePath(fromUri);
        else
            return "";
    }

    // Data
    private AudioCacheStore cacheMap = new AudioCacheMap();
    /**
     * Set only while registered, between onCreate and onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, or empty. Save results for any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, or empty. Only a result carrying this name is applied.
     */
    private String loadingFileName;
    /**
     * Name of the file whose contents are in cacheMap. Empty means nothing has been loaded, so
     * requestCache can load without saving first.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save finishes, or empty when nothing is waiting.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Observer notified after each status broadcast. Both map listeners check it for null first.
     */
    private AudioCacheStore.StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Ignored when the same file is already loading. Asking for a different file during a load
     * replaces loadingFileName, so the earlier load's result no longer matches and is dropped by
     * the loader receiver.
     */
    private void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(loadingFileName)) {
            // Send intent to begin loading the cache file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev672015.app766604.extra.FILENAME", fileName);
            // The loading fields are set before startService so the receiver can recognise the
            // reply.
            loading = true;
            loadingFileName = fileName;
            this.startService(intent);

            // Clear the pending request if it is for this file
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * fileName must not be null, because length() is called on it. With nothing loaded, the file
     * loads at once. If it names the loaded file, any pending request is dropped. Otherwise it
     * becomes pending while the loaded file is saved, and the saver receiver loads it afterwards.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                // No need to save current cache
                startLoad(fileName);
            }
            else {
                if (!fileName.equals(loadedFileName)) {
                    // Save current cache
                    pendingFileName = fileName;
                    // Saves under the currently loaded name, so the previous cache goes back to
                    // its own file before being replaced.
                    saveCache(loadedFileName);
                }
                else
                    pendingFileName = "";
            }
        }
    }

    /**
     * Downloads a file to local storage.
     * @param fromUri
     * remote file address
     * @param overwrite
     * if false, a file already present in the cache is reused instead of downloaded again
     * @param autoPlay
     * start playback after download completes
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay) {
        // Returns true when an existing cached file is reused or a download is handed to
        // FileDownloader. It returns false for a null or empty URI, a missing map, or no
        // connectivity.
        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Whether a download still has to be started
            boolean needsDownload = true;

            // Ensure we only put unique items in queue
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Takes this branch only when overwrite is false and the map reports the item
                // cached. Even then, the file must still exist on disk for the copy to be reused.
                String toPath = cacheMap.getFilePath(fromUri);

                // File already downloaded
                // Check for physical presence
                if (new File(toPath).exists()) {
                    // The existing file is reused. The item is set READY and ALREADY_IN_CACHE is
                    // broadcast in place of a download.
                    needsDownload = false;
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    // Broadcast event for interested parties
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev672015.app766604.extra.TO_PATH", toPath);
                    i.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", autoPlay);
                    this.sendBroadcast(i);

                    // The file is already in the cache, so this counts as success
                    result = true;
                }
            }

            // Reached when overwrite is true, the item is not cached, or the cached file has
            // disappeared from disk.
            if (needsDownload) {
                // Check for connectivity
                if (NetworkChecker.isConnected()) {
                    // Update status to queued
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Ensure directory exists
                    File cacheDir = new File(cacheMap.getCacheDirPath());
                    // The mkdirs result is not checked. An existing directory is fine.
                    cacheDir.mkdirs();

                    // Create temp file for saving content into
                    String toPath = cacheMap.allocatePath(fromUri);
                    // The allocated path is stored in the map first. The TO_PATH sent below is
                    // whatever getFilePath reports after this update.
                    cacheMap.setPath(fromUri, toPath);

                    // Start downloader service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev672015.app766604.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev672015.app766604.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", autoPlay);
                    // FileDownloader always receives OVERWRITE false. The overwrite argument here
                    // only decides whether a cached copy is reused.
                    intent.putExtra("com.mivorio.dev672015.app766604.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev672015.app766604.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The download runs in FileDownloader. Its progress and result come back
                    // through FileDownloaderReceiver.
                    this.startService(intent);

                    // True here means the download was started, not that it finished.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Deletes file from disk.
     *
     * @param fromUri
     * address of remote file
     */
    public final boolean deleteFile(final String fromUri) {
        // Returns true when the item is cached and its file is already missing, has no path, or
        // has been handed off for deletion. It returns false when offline, when the URI is null or
        // empty, or when the item is not cached.
        boolean result = false;

        // Simple argument validation
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {

                        // Check for physical presence
                        if (!new File(path).exists()) {
                            // The file is already gone, so the item is reset to READY and not
                            // completed, with no broadcast.
                            cacheMap.setCompleted(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                            result = true;
                        }
                        else {
                            // Deletion runs in FileDeleteTask, and this listener receives the
                            // outcome later. The method returns true before the file is actually
                            // removed.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    String message;
                                    Intent i;

                                    // Was deletion successful?
                                    if (deleted) {
                                        // Item can still be re-added
                                        cacheMap.setCompleted(fromUri, false);
                                        // After a successful delete, the item stays in the map as
                                        // READY and not completed, so it can be downloaded again.
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                        // Broadcast event for interested parties
                                        i = new Intent();
                                        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.DELETED");
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        i.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
                                        i.putExtra("com.mivorio.dev672015.app766604.extra.TO_PATH", path);
                                        sendBroadcast(i);
                                    }
                                    else {
                                        // Error
                                        message = getString(R.string.unable_to_delete_file, path);
                                        // On failure, the formatted message is sent in both
                                        // ERROR_MESSAGE and FILE.
                                        i = new Intent();
                                        i.setAction("com.mivorio.dev672015.app766604.AudioCache.broadcast.ERROR");
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        i.putExtra("com.mivorio.dev672015.app766604.extra.ERROR_MESSAGE", message);
                                        i.putExtra("com.mivorio.dev672015.app766604.extra.FILE", message);
                                        sendBroadcast(i);
                                    }
                                }
                            });
                            // The captured path is the one deleted and later reported in DELETED.
                            task.execute(path);

                            // Allow item to be deleted
                            result = true;
                        }
                    }
                    else
                        // Allow item to be deleted
                        result = true;
                }
            }
        }

        return result;
    }

    public final void cancelDownload(String fromUri) {
        // Only DOWNLOADING items are cancelled. Items in any other status, including QUEUED, are
        // left as they are.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if ( status == CacheItem.Status.DOWNLOADING) {
                // Cancel operation
                Intent i = new Intent("com.mivorio.dev672015.app766604.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev672015.app766604.extra.FROM_URI", fromUri);
                startService(i);
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // NetworkChecker gets its context before downloadFile or deleteFile can call isConnected.
        NetworkChecker.setContext(this);
        // Create a new map if none is set or only the empty one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A fresh map is created when none is set or the shared EMPTY instance is in place.
            cacheMap = new AudioCacheMap();
        }
        // Every status change from the map is broadcast and then forwarded to the bound listener,
        // if one is set.
        cacheMap.setListener(new StatusListener() {

            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                // Broadcast for components to receive directly
                broadcastStatus(fromUri, status);

                // Call registered observer if any
                if (listener != null)
                    listener.onStatusChanged(fromUri, status);
            }
        });

        // Register receivers only if not registered yet
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev672015.app766604.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev672015.app766604.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, i);
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, i);
                // The saving fields are reset when the receiver is registered, so no stale name
                // from before can match a new broadcast.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, i);
                // Loading state is reset in the same way when the loader receiver is registered.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    // Registers a receiver for broadcasts sent by this application's own components
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later, RECEIVER_NOT_EXPORTED limits these registrations to broadcasts from
        // within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // True so that onRebind will be called
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the map is cleared, so no broadcast can reach a
        // null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Make sure we have saved the list before we remove it
        saveCache(loadedFileName);
        if (cacheMap != null)
            cacheMap.setListener(null);
        // From here on, every store method returns its empty default.
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        final String action = i.getAction();
        // Default cache file, used when SAVE_CACHE or LOAD_CACHE arrives without a FILENAME extra.
        final String LOCAL_CACHE_FILE = "com.mivorio.dev672015.app766604_cache.dat";

        // Is this an action Intent?
        if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE saves under the given name, and the loaded name is left unchanged.
            String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName =  LOCAL_CACHE_FILE;
            saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.LOAD_CACHE")) {
            String fileName = i.getStringExtra("com.mivorio.dev672015.app766604.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName =  LOCAL_CACHE_FILE;
            // LOAD_CACHE loads directly without saving the current cache first, unlike
            // requestCache.
            startLoad(fileName);
        }
        else if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false.
            downloadFile(i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI"),
                         i.getBooleanExtra("com.mivorio.dev672015.app766604.extra.OVERWRITE", false),
                         i.getBooleanExtra("com.mivorio.dev672015.app766604.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.mivorio.dev672015.app766604.AudioCache.action.DELETE")) {
            deleteFile(i.getStringExtra("com.mivorio.dev672015.app766604.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

  }
