/*
 * Holds a playlist's tracks and metadata and moves a cursor through them, either in list order or
 * through a shuffled order kept as a permutation of indices. PlaylistExpander builds a Playlist
 * from resource arrays or by fetching remote playlist files line by line, and another thread can
 * cancel it. PlaylistStore writes a Playlist as one JSON object and reads it back in two steps,
 * readHeader and then readPlaylist. The shuffle, the cursor moves and the order comparison are
 * synchronized on the Playlist, and save takes the same lock while it copies the order.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index), a play order for shuffling, and the
 * modes the player follows. Built from the screens' track arrays, expanded by the playlist
 * managers, and saved to and read from a JSON file in the app's files directory.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum UpdateMode { AUTOMATIC }

    /** The source path, e.g. "Audio280983/playlist_766604_672015_280983"; names the list. */
    public String id;
    public String title;
    public String artist;
    public String imageUri;
    public String album;
    public String genre;
    /** The asset folder: the id up to its last '/', or "" when the id has none. */
    public String folder;
    public String ownerClassName;
    /**
     * These are volatile so that a change made on one thread is seen by the others without
     * locking. Only the order and the cursor moves take the lock.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.State state = AudioService.State.Stopped;

    /**
     * Fixed once built: the constructor stores the given list, and build and readPlaylist pass
     * freshly made lists.
     */
    private final List<AudioItem> items;
    /** order.get(k) is the index of the k-th track to play while shuffling. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. Every write goes through setCurrentIndex or the move methods,
     * which keep the value in range or at -1.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // For example, "Audio280983/playlist_766604_672015_280983" gives the folder "Audio280983".
        // A null id, an id with no slash, or a slash at index 0 gives "".
        int slash = (id == null) ? -1 : id.lastIndexOf('/');
        this.folder = (slash > 0) ? id.substring(0, slash) : "";
        // order starts as the identity 0..n-1, so shuffling permutes indices and a fresh list
        // plays in list order.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** The screens compare nothing beyond the list itself; kept as the hook they call. */
    public static void validate() {
    }

    /** True when the track arrays hold a remote playlist entry that only expanding can fill in. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < types.length; i++) {
            // types and files are parallel arrays of the same length. An entry counts only when
            // its type name is PLAYLIST and its file is non-empty.
            if (AudioItem.Type.PLAYLIST.name().equals(types[i]) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /** The same list (same id), not necessarily the same object. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two builds from the same source count as the same list. A null id
        // never matches.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.location;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.areSame decides equality, and the first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String location) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match on location. A null location finds nothing.
            if ((location != null) && location.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a new random play order, used while shuffleMode is SHUFFLE. */
    public synchronized void shuffle() {
        // Only order changes. currentIndex still names the same track, so the next move continues
        // from that track's new position.
        Collections.shuffle(order);
    }

    /** True when both lists play the same tracks in the same shuffled order. */
    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int k = 0; k < order.size(); k++) {
            // Compares the locations at each play position, so two lists with equal tracks but
            // different shuffles differ. Objects.equals treats two null locations as equal.
            if (!java.util.Objects.equals(getLocation(order.get(k)), other.getLocation(other.order.get(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in play order and returns the new current index. A track that ends
     * (AUTOMATIC) is repeated under ONE_TRACK, and at the end of the list playback stops (-1)
     * unless repeat is ALL_TRACKS; a MANUAL step always moves on and wraps at the end.
     */
    public synchronized int moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return currentIndex = -1;
        }
        // ONE_TRACK only holds a track that has ended. With no current track, the code falls
        // through and starts from the first position.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return currentIndex;
        }
        // From no track, position -1 plus 1 starts at 0. For example, with 3 sequential tracks,
        // index 2 under AUTOMATIC gives k=3: the result is -1 under OFF, and 0 under ALL_TRACKS or
        // with MANUAL.
        int k = position(currentIndex) + 1;
        if (k >= items.size()) {
            if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return currentIndex = -1;
            }
            k = 0;
        }
        // Under SHUFFLE, positions map through order. With order [2, 0, 1] and current track 0
        // (position 1), the next track is order.get(2) = 1.
        return currentIndex = trackAt(k);
    }

    /** Moves to the previous track in play order, wrapping to the last; returns the new index. */
    public synchronized int moveToPrevious() {
        if (items.isEmpty()) {
            return currentIndex = -1;
        }
        int k = position(currentIndex) - 1;
        // With no current track, position -1 minus 1 is -2, so the step lands on the last
        // position. From position 0 it wraps the same way.
        return currentIndex = trackAt((k < 0) ? items.size() - 1 : k);
    }

    /** The play-order position of a track, -1 for none. */
    private int position(int index) {
        if (index == -1) {
            return -1;
        }
        // order.indexOf is a linear search. shuffleMode is read on every call, so switching modes
        // between moves changes how the cursor maps to tracks.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    /**
     * Builds a playlist. In the screens: new PlaylistExpander(context), path, modes, owner, then
     * fromResources(...) for a list used as it is, and build(). In the managers: new
     * PlaylistExpander(id, title) with the metadata, then expand(...) on the worker thread and
     * getPlaylist(), null when expanding failed or was cancelled.
     */
    public static class PlaylistExpander {
        private enum Progress { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String path;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String artist;
        public String imageUri;
        public String album;
        public String genre;

        private final String id;
        private final String title;
        /**
         * Collects tracks across the fromResources and expand calls. build copies this list, so
         * the Playlist does not share it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile Progress progress = Progress.PENDING;
        /**
         * Set only while fetch has a connection open. It is volatile so that cancel, running on
         * another thread, can disconnect it.
         */
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        /**
         * The context is not read. id and title stay null, so build falls back to path for the id.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel arrays as they are, without expanding any. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // The four arrays are parallel. Each type string must be an AudioItem.Type name,
                // otherwise valueOf throws IllegalArgumentException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // id wins over path. A copy of items is passed, so later adds here do not change the
            // built list.
            Playlist built = new Playlist((id != null) ? id : path, title, new ArrayList<>(items));
            built.artist = artist;
            built.imageUri = imageUri;
            built.album = album;
            built.genre = genre;
            built.ownerClassName = ownerClassName;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            return built;
        }

        /**
         * Blocking: adds each entry as a track, except that a PLAYLIST entry is fetched over HTTP
         * and each of its lines (a location; blank and '#' lines skipped) becomes a remote track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setProgress(Progress.RUNNING);
            try {
                // isCancelled is checked before each entry, and inside fetch before each line, so
                // a cancel takes effect at the next boundary.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        fetch(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel leaves playlist null, which is how getPlaylist reports it.
                if (!isCancelled()) {
                    playlist = build();
                }
                setProgress(Progress.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setProgress(Progress.FAILED);
            }
            return this;
        }

        private void fetch(String location, String description) throws IOException {
            // The location must be http or https for this cast to hold. The connection is
            // published so that cancel can reach it.
            HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            connection = conn;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while (!isCancelled() && ((line = in.readLine()) != null)) {
                    line = line.trim();
                    if ((line.length() > 0) && !line.startsWith("#")) {
                        // The track title is the part after the last '/': "a/b/song.mp3" gives
                        // "song.mp3", and a line with no '/' is its own title.
                        String name = line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(line, name, description, AudioItem.Type.REMOTE));
                    }
                }
            } finally {
                // The field is cleared so that a later cancel does not disconnect a finished
                // connection.
                conn.disconnect();
                connection = null;
            }
        }

        /** The expanded playlist, or null when expanding failed, was cancelled or has not run. */
        public Playlist getPlaylist() {
            return playlist;
        }

        /** Stops a running expansion; a fetch in progress is disconnected. */
        public void cancel() {
            // Set first so the reading loops stop at their next check. The disconnect below then
            // ends a fetch that is in the middle of reading.
            progress = Progress.CANCELLED;
            // Copied to a local because fetch may clear the field between the check and the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        private void setProgress(Progress next) {
            // CANCELLED is sticky: once cancel has run, RUNNING, DONE and FAILED no longer
            // overwrite it.
            if (progress != Progress.CANCELLED) {
                progress = next;
            }
        }
    }

    /**
     * Reads or writes one playlist file (JSON) in the app's files directory. A load reads the
     * header (the time it was saved) first, so a stale file need not be read further.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may poll this field or set it. Once it is
         * CANCELLED, setState leaves it that way.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Parsed by readHeader and kept for readPlaylist, which therefore needs a successful
         * readHeader first.
         */
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String filename) throws IOException {
            setState(PlaylistStoreState.READING);
            // Reads the whole file into memory and parses it at once. The header field is then
            // just looked up.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8, matching how save writes them.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(PlaylistStoreState.FAILED);
                // JSON errors are wrapped in IOException so callers handle one failure type. The
                // state becomes FAILED unless it is already CANCELLED.
                throw new IOException(e);
            } catch (IOException e) {
                setState(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Missing optional fields come back as null through optString's null fallback.
                // items, type, the modes, state, order and currentIndex are required and throw if
                // absent.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("location", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null), items);
                read.artist = json.optString("artist", null);
                read.imageUri = json.optString("imageUri", null);
                read.album = json.optString("album", null);
                read.genre = json.optString("genre", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.state = AudioService.State.valueOf(json.getString("state"));
                JSONArray order = json.getJSONArray("order");
                for (int k = 0; k < order.length(); k++) {
                    // Overwrites the identity order that the constructor built, one slot per
                    // stored entry.
                    read.order.set(k, order.getInt(k));
                }
                // Goes through setCurrentIndex, so a stored -1 or an index past the list ends up
                // as -1.
                read.setCurrentIndex(json.getInt("currentIndex"));
                setState(PlaylistStoreState.DONE);
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                setState(PlaylistStoreState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(PlaylistStoreState.WRITING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // Stamped at write time rather than taken from the playlist, so readHeader's
                // timestamp tells when the file was written.
                o.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value drops the key, so null metadata is simply
                // absent from the file and reads back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("artist", playlist.artist);
                o.put("imageUri", playlist.imageUri);
                o.put("album", playlist.album);
                o.put("genre", playlist.genre);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("state", playlist.state.name());
                // -1 is saved for no current track and is read back as -1.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", tracks);
                // Takes the same lock as shuffle, so the order is never copied halfway through a
                // shuffle.
                synchronized (playlist) {
                    o.put("order", new JSONArray(playlist.order));
                }
                // openFileOutput in MODE_PRIVATE replaces any earlier file. The JSON text is
                // written in one go as UTF-8.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                setState(PlaylistStoreState.DONE);
            } catch (JSONException e) {
                setState(PlaylistStoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /** True once a read or write has failed. */
        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isReading() {
            return state == PlaylistStoreState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistStoreState.WRITING;
        }

        private void setState(PlaylistStoreState next) {
            // The same sticky CANCELLED rule as PlaylistExpander.setProgress.
            if (state != PlaylistStoreState.CANCELLED) {
                state = next;
            }
        }
    }
}
