package com.mivorio.dev672015.app766604;

/**
 * Shows track info for one item in dialog 2, after dialog 3 is removed.
 */
final class Audio280977$17
    implements InfoCallback
{
    final Audio280980 owner;
    final AudioItem item;

    Audio280977$17(Audio280980 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year rather than
        // values from an earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always blank; TrackInfo is not read for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The pending flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
