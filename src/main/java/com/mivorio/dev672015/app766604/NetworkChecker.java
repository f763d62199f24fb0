/*
 * A static facade over ConnectivityManager and the external cache directory, both reached through
 * one stored Context. Every query first checks that the context is set, and it answers false or
 * null when it is not.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers whether the device's network and storage allow caching. It holds the application
 * context that the cache service hands it when created; until then it reports no network and no
 * storage.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context c) {
        // Keeps only the application context, so an Activity or Service passed in is not retained.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = connectivity();
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Downloads run only while connected to a network that is not metered. */
    public static boolean isDownloadAllowed() {
        // connectivity() is not null here, because isConnected returns true only when a context is
        // set.
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }

    /** The application's external cache directory, or null while there is none. */
    static File getStorageDir() {
        return context == null ? null : context.getExternalCacheDir();
    }

    public static boolean isStorageReady() {
        File dir = getStorageDir();
        // True when the directory exists and its volume is in the MEDIA_MOUNTED state, which means
        // readable and writable.
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }
}
