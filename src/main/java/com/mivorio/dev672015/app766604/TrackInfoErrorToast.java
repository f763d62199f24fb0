/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev672015.app766604;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio280983 owner;
	
	TrackInfoErrorToast (Audio280983 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
