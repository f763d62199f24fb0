/*
 * Resolves the app's display name: getAppNameResId picks a string resource id, and getAppName
 * turns that id into text.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;

/**
 * The app's name, for texts that mention it.
 */
public class AppInfo {

    /**
     * The string resource id of the app's name: the application label, else R.string.app_name.
     */
    public static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // Zero means the label is not a string resource, so R.string.app_name is used instead.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
