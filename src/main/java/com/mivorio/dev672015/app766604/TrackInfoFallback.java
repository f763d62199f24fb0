/*
 * Removes dialog 3, then shows dialog 2 with only the audio item's own title and description,
 * clearing the artist, album, year and Shoutcast fields; this matches how TrackInfoCallback
 * handles a null info.
 */
package com.mivorio.dev672015.app766604;

final class TrackInfoFallback implements Runnable {
	final Audio280983 owner;
	final AudioItem item;
	
	TrackInfoFallback (Audio280983 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {

        owner.removeDialog(3);
        
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
