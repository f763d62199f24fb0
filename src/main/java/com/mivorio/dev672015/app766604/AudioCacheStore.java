/*
 * The contract for per-address download records that AudioCacheMap implements: setters record a
 * download's path, position, status and completion, getters read them back, and allocatePath picks
 * a fresh target file.
 */
package com.mivorio.dev672015.app766604;

/**
 * The audio cache, keyed on each remote file's address.
 */
public interface AudioCacheStore {

    /** Told of each change of an item's status. */
    interface StatusListener {
        /**
         * Receives the address and its new status after the store has already recorded the change.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    /** The directory that downloads are stored in. */
    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setPosition(String fromUri, int position);

    void setPositionAndStatus(String fromUri, int position, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setPath(String fromUri, String toPath);

    void setCompleted(String fromUri, boolean completed);

    /**
     * Whether the address has a record at all; getItem still answers for an address with none.
     */
    boolean hasItem(String fromUri);

    /** True when the item's download completed. */
    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    /** A path under the cache directory, not yet taken by any file, to download fromUri into. */
    String allocatePath(String fromUri);
}
