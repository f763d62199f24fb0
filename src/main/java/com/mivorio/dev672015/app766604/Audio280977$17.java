package com.mivorio.dev672015.app766604;

/**
 * Shows track info for one item in dialog 2, after dialog 3 is removed.
 */
final class Audio280977$17
    implements InfoCallback
{
    final Audio280977 this$0;
    final AudioItem val$item;

    Audio280977$17(Audio280977 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio280977.access$5100(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still shows the dialog, with empty artist, album and genre rather than
        // values from an earlier track.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The year is always blank; TrackInfo is not read for it.
        this$0.infoYear = "";
        this$0.infoDescription = val$item.description;
        Audio280977.access$4900(this$0);
        // The pending flag is set before showDialog(2).
        this$0.infoDialogPending = true;
        Audio280977.access$5300(this$0);
        this$0.showDialog(2);
    }
}
