/*
 * A plain holder of a stream's listener counts, bitrate and title, with one shared empty instance.
 */
package com.mivorio.dev672015.app766604;

/** What a track-info task found about an item: a live stream's status line, or a file's own metadata. */
public class PlaybackItem {
    /**
     * Shared by every empty() call. Its public fields are mutable, so a write to it shows through
     * every one of those calls.
     */
    private static final PlaybackItem EMPTY = new PlaybackItem();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    /** The stream's unique listeners. */
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle = "";

    /** The one "nothing known" item; callers compare against it by identity. */
    public static PlaybackItem empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
