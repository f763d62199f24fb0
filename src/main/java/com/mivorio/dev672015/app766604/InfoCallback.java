/*
 * A single-method callback through which a track-info lookup delivers its result.
 */
package com.mivorio.dev672015.app766604;

/**
 * Receives the track info looked up for one item; a null TrackInfo means none was found.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
