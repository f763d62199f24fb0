package com.mivorio.dev672015.app766604;

/**
 * Resolver callback bound to one AudioItem, which is passed back with the resolved result.
 */
final class Audio280977$16 implements PlaybackResolver.Callback
{
    final Audio280977 this$0;
    final AudioItem val$item;

    Audio280977$16(Audio280977 audio280977, AudioItem audioitem)
    {
        this$0 = audio280977;
        val$item = audioitem;
    }

    @Override
    public void onResolved(PlaybackItem playbackitem)
    {
        Audio280977.access$3100(this$0, val$item, playbackitem);
    }

    @Override
    public void onStatus(String s, int i)
    {
        // Only codes -3 and -1 update statusMessage; every other code is dropped.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.statusMessage = s;
            return;
        }
    }
}
