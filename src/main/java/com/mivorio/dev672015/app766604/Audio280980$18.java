/*
 * Shows the track-info dialog from the captured item alone, with no fetched details: dialog 3 is
 * removed and dialog 2 is shown.
 */
package com.mivorio.dev672015.app766604;

final class Audio280980$18 implements Runnable {
    final Audio280980 owner;
    final AudioItem item;

    Audio280980$18(final Audio280980 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values left by an earlier item on the
        // same owner are not shown.
        this.owner.trackInfoYear = this.owner.trackInfoAlbum = this.owner.trackInfoArtist = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
