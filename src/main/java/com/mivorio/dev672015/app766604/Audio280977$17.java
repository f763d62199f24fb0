package com.mivorio.dev672015.app766604;

/**
 * Shows track info for one item in dialog 2, after dialog 3 is removed.
 */
final class Audio280977$17
    implements InfoCallback
{
    final Audio280980 this$0;
    final AudioItem val$item;

    Audio280977$17(Audio280980 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with empty artist, album and year rather than
        // values from an earlier track.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast text is always blank; TrackInfo is not read for it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The pending flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
