/*
 * Package-private mutable holder with no logic; the fields start as null.
 */
package com.mivorio.dev672015.app766604;

/**
 * Track info fields read by the InfoCallback implementations.
 */
final class TrackInfo {
	String artist, album, year;
}
