/*
 * Clears the loading dialog (id 3) and opens the track info dialog (id 2) for the captured item,
 * using only its title and description.
 */
package com.mivorio.dev672015.app766604;

final class Audio280977$18
    implements Runnable
{
    final Audio280980 owner;
    final AudioItem item;

    Audio280977$18(Audio280980 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Blanking these fields keeps an earlier track's artist, album, year and Shoutcast text
        // out of the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
