/*
 * A mutable record of one cached remote file. Its package-private fields start out describing an
 * untracked item.
 */
package com.mivorio.dev672015.app766604;

/**
 * One remote file in the audio cache: where it is stored, how far it was played, its status and
 * whether its download completed.
 */
public class CacheItem {

    /** Every status a cached file and its playback can be in. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String path = "";
    int position;
    Status status = Status.NONE;
    /** True once the download of the file at path completed. */
    boolean cached;

    /** An item for a file the cache does not track. */
    public static CacheItem empty() {
        // Returns a fresh instance on each call, so callers may change it: path "", position 0,
        // status NONE, not cached.
        return new CacheItem();
    }
}
