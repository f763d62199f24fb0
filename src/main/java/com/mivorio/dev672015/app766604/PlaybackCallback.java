/*
 * Passes a resolved playback item, together with the audio item this callback was built for, to
 * the owner's showTrackInfo. Error codes -3 and -1 store the raw HTML in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev672015.app766604;

final class PlaybackCallback implements AudioDialogCallbacks.Callback {
	final Audio280983 owner;
	final AudioItem item;
	
	PlaybackCallback (Audio280983 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(PlaybackItem playItem) {
		owner.showTrackInfo(item, playItem);
	}
	
	@Override
	public final void onError(String rawHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = rawHtml;
			break;
		}
	}
}
