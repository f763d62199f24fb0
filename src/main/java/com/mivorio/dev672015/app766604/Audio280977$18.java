package com.mivorio.dev672015.app766604;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * blanked so no stale values appear.
 */
final class Audio280977$18
    implements Runnable
{
    final Audio280977 this$0;
    final AudioItem val$item;

    Audio280977$18(Audio280977 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        Audio280977.access$5100(this$0);
        Audio280977.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoYear = "";
        this$0.infoDescription = val$item.description;
        Audio280977.access$4900(this$0);
        this$0.infoDialogPending = true;
        this$0.showDialog(2);
    }
}
