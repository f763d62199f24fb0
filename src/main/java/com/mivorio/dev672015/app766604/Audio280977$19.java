package com.mivorio.dev672015.app766604;

import android.widget.Toast;

final class Audio280977$19
    implements Runnable
{
    final Audio280980 this$0;

    Audio280977$19(Audio280980 audio280977)
    {
        this$0 = audio280977;
    }

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
