/*
 * Closes the loading dialog (id 3) on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev672015.app766604;

import android.widget.Toast;

final class Audio280977$19
    implements Runnable
{
    final Audio280980 owner;

    Audio280977$19(Audio280980 owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
