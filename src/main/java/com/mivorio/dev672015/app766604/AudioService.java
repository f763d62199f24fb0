package com.mivorio.dev672015.app766604;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service. */
public class AudioService extends Service {

    /** The player's state, also kept on the playlist it plays. */
    public enum State { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
