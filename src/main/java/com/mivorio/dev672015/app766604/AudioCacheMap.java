/*
 * Keeps one record per remote address (path, playback position, status, completed flag) and turns
 * them into a compact binary form. The same writeTo/readFrom pair serves both the Parcelable form,
 * which lets a map ride in an Intent to AudioCacheSaver, and the private files those services
 * write and read. Setters go through item(), which creates records, while getters go through
 * getItem(), which never adds one. Only setStatus notifies the listener, and only when the status
 * actually differs.
 */
package com.mivorio.dev672015.app766604;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items keyed on their remote address. Setting anything on an address not yet tracked
 * starts tracking it. The listener is not part of the parcelled or saved state.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A parcel carries the map as one byte array in the writeTo format, and a malformed array
     * surfaces as BadParcelableException.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /** Writes the items in the form that AudioCacheSaver stores and AudioCacheLoader reads. */
    void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.position);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
        }
        // The wrapper is flushed but not closed, so the caller's stream stays open for its owner
        // to close.
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        DataInputStream in = new DataInputStream(stream);
        try {
            // A count of zero or less yields an empty map, and a stream that ends early throws
            // EOFException from the reads.
            for (int n = in.readInt(); n > 0; n--) {
                // A repeated address in the data is written again into the same record, so the
                // later fields win.
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.position = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache item status", e);
        }
        return map;
    }

    // The item for fromUri, tracked from now on
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address gets a fresh empty item that is not stored, so lookups never grow the
        // map; hasItem tells the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    /** The application's external cache directory, or "" while there is none. */
    @Override
    public String getCacheDirPath() {
        File dir = NetworkChecker.getStorageDir();
        return dir != null ? dir.getPath() : "";
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    @Override
    public void setPositionAndStatus(String fromUri, int position, CacheItem.Status status) {
        // The position is stored before the status change is reported, so a listener that reads
        // the item already sees the new position.
        setPosition(fromUri, position);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Equal statuses are ignored, yet item() has already started tracking the address.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setCompleted(String fromUri, boolean completed) {
        item(fromUri).cached = completed;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** The path being downloaded into, while the download has not completed; "" after. */
    @Override
    public String getTempPath(String fromUri) {
        CacheItem item = getItem(fromUri);
        // A completed download gives "" here even though getFilePath still returns its path.
        return item.cached ? "" : item.path;
    }

    /**
     * A name made from the address's hash and its file name; a number goes in front while a
     * file of that name exists, so a left-over partial file is never taken for a download.
     */
    @Override
    public String allocatePath(String fromUri) {
        // For an address ending in /a/song.mp3 the name is the hex of the address's hashCode, a
        // dash, and song.mp3. If that file exists, 1-<name> is tried, then 2-<name>, and so on.
        String name = Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null);
        File file = new File(getCacheDirPath(), name);
        for (int n = 1; file.exists(); n++)
            file = new File(getCacheDirPath(), n + "-" + name);
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e); // writing to memory does not fail
        }
        dest.writeByteArray(bytes.toByteArray());
    }
}
