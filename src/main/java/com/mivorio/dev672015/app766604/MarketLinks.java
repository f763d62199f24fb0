/*
 * Static helpers that detect an Amazon device, turn a details link into another store's form, and
 * open a store link with a web fallback. Each resolver keys on the DETAILS prefix and returns a
 * fallback value for any other link.
 */
package com.mivorio.dev672015.app766604;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, the app's id there, and opening a store page.
 * Links name the app the Google Play way, "details?id=<package>".
 */
final class MarketLinks {
    private static final String DETAILS = "details?id=";

    /** The page prefix of another store this build is made for; empty for Google Play and Amazon. */
    private static final String OTHER_STORE_LINK = "";

    static boolean isAmazonDevice() {
        // Compares the device maker ignoring case, so "amazon" also matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon id ("android?p=<package>") of a details link, or "" for any other link. */
    static String resolveAmazonId(String link) {
        // For example, "details?id=com.example.app" becomes "android?p=com.example.app".
        return link.startsWith(DETAILS) ? "android?p=" + link.substring(DETAILS.length()) : "";
    }

    static boolean isOtherStore() {
        return OTHER_STORE_LINK.length() > 0;
    }

    /** The other store's page of a details link, or null for any other link. */
    static String resolveStoreId(Context context, String link) {
        // Keeps the package part after DETAILS and puts OTHER_STORE_LINK in front. The context is
        // not read.
        return link.startsWith(DETAILS) ? OTHER_STORE_LINK + link.substring(DETAILS.length()) : null;
    }

    /** Opens the market link in the store app that takes it, else the web link. */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        try {
            context.startActivity(view(marketLink));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(webLink));
        }
    }

    private static Intent view(String link) {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context, such as the
        // application.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
