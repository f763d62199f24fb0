/*
 * Fills the owner's track-info fields from a fetched TrackInfo and the captured item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev672015.app766604;

final class Audio280978$17 implements InfoCallback {
    final Audio280980 owner;
    final AudioItem item;

    Audio280978$17(final Audio280980 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Title and description always come from the item; only artist, album and year come from
        // trackInfo, and the shoutcast field is always blanked.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null trackInfo blanks all three fields, so values from an item shown earlier by
            // the same owner are not left in place.
            this.owner.trackInfoYear = this.owner.trackInfoAlbum = this.owner.trackInfoArtist = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
