/*
 * Checks, under Robolectric at SDK 35, which link Market236543.runIntent opens. Activity checking
 * is switched on, so a start succeeds only when a registered activity resolves the intent. Each
 * test registers a fake "store" activity for exactly one link and then reads the link that was
 * actually started. The Amazon case instead wraps the application so that its application context
 * serves fake resources, and expects no start and a toast.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Market236543Test {
    /**
     * Both links are compared with getDataString, so they must equal, character for character, the
     * links that runIntent builds.
     */
    private static final String MARKET = "market://details?id=com.mivorio.dev672015.app766604";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.mivorio.dev672015.app766604";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startingAnActivityNeedsAnAppForIt() {
        // With checking on, starting an intent that no registered activity resolves fails instead
        // of being recorded. This is what lets each test decide which link can open.
        shadowOf(app).checkActivities(true);
    }

    private void installAppFor(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "store";
        // The resolve info is matched against an ACTION_VIEW intent carrying exactly this Uri, so
        // only that one link becomes openable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void opensTheStoreAppOnAnOrdinaryDevice() {
        installAppFor(MARKET);
        new Market236543().runIntent(app);
        assertEquals(MARKET, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void opensTheWebPageWithoutAStoreApp() {
        installAppFor(WEB);
        new Market236543().runIntent(app);
        // Only the web link resolves here, so the only intent recorded as started is the web one.
        assertEquals(WEB, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAmazonDeviceWithoutAnIdForTheLinkShowsAToast() {
        ShadowBuild.setManufacturer("Amazon");
        // Every string id gives the same developer link, so whatever resource id runIntent reads
        // its link from, it gets this value.
        Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override public String getString(int id) { return "developer?id=Mivorio"; }
        };
        // Only getApplicationContext is overridden, so the fake resources are seen only by code
        // that reads them through the application context.
        Context context = new ContextWrapper(app) {
            @Override public Context getApplicationContext() {
                return new ContextWrapper(app) { @Override public Resources getResources() { return res; } };
            }
        };
        new Market236543().runIntent(context);
        // No activity is registered in this test, so nothing could be started even if a link were
        // built.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The expected text is read from the real application resources, not from the fake ones
        // above.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
