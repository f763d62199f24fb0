package com.mivorio.dev672015.app766604;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * blanked so no stale values appear.
 */
final class Audio280977$18
    implements Runnable
{
    final Audio280980 this$0;
    final AudioItem val$item;

    Audio280977$18(Audio280980 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
