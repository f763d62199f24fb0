/*
 * Callback tied to one audio item: a resolved playback item is passed, together with that item, to
 * the owner's showTrackInfo.
 */
package com.mivorio.dev672015.app766604;

final class Audio280978$16 implements AudioDialogCallbacks.Callback {
    final Audio280980 owner;
    final AudioItem item;

    Audio280978$16(final Audio280980 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(final PlaybackItem playbackItem) {
        this.owner.showTrackInfo(this.item, playbackItem);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store the error text in the owner's lastBadHtml; any other code
        // leaves the owner unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
