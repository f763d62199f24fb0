package com.mivorio.dev672015.app766604;

/**
 * Resolver callback bound to one AudioItem, which is passed back with the resolved result.
 */
final class Audio280977$16 implements AudioDialogCallbacks.Callback
{
    final Audio280980 this$0;
    final AudioItem val$item;

    Audio280977$16(Audio280980 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void onResolved(PlaybackItem playbackitem)
    {
        this$0.showTrackInfo(val$item, playbackitem);
    }

    @Override
    public void onError(String s, int i)
    {
        // Only codes -3 and -1 update lastBadHtml; every other code is dropped.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            return;
        }
    }
}
