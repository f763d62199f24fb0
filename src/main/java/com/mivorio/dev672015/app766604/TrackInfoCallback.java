/*
 * Once info arrives, removes dialog 3, fills the owner's track-info fields and shows dialog 2.
 * Title and description come from the audio item; artist, album and year come from the info, or
 * become empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev672015.app766604;

final class TrackInfoCallback implements InfoCallback {
	final Audio280983 owner;
	final AudioItem item;
	
	TrackInfoCallback (Audio280983 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        
        
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
