package com.mivorio.dev672015.app766604;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable, with the owner as the
 * toast's context.
 */
final class Audio280980$19 implements Runnable {
    final Audio280980 owner;

    Audio280980$19(final Audio280980 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
