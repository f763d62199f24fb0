/*
 * When a playback item is resolved for the captured AudioItem, hands both to the owner's
 * showTrackInfo. On error it only records the returned HTML on the owner, and only for the two
 * codes the switch accepts.
 */
package com.mivorio.dev672015.app766604;

final class Audio280977$16 implements AudioDialogCallbacks.Callback
{
    final Audio280980 owner;
    final AudioItem item;

    Audio280977$16(Audio280980 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResolved(PlaybackItem playbackItem)
    {
        owner.showTrackInfo(item, playbackItem);
    }

    @Override
    public void onError(String lastBadHtml, int code)
    {
        // Only codes -3 and -1 update lastBadHtml; every other code is dropped.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = lastBadHtml;
            return;
        }
    }
}
