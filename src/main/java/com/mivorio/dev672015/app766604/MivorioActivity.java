/*
 * A base activity that wires up layout, toolbar and Up navigation, which subclasses tune by
 * overriding the hooks. onCreate calls setContentView() before it looks up the toolbar.
 * onPostCreate reports the primary colour to onToolbarSwatchReady and schedules onDelayedAdLoad.
 * onOptionsItemSelected uses ParentChecker to send Up to the first parent screen declared in this
 * app. The defaults turn every feature off, so a subclass that overrides nothing gets no toolbar,
 * no Up arrow and no parents.
 */
package com.mivorio.dev672015.app766604;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and then, when the screen enables it, makes the layout's R.id.toolbar the action bar, with an Up
 * button when a parent screen is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens (getParentClassNamesArray) is an activity
     * of this app.
     */
    public static class ParentChecker {

        /**
         * The class name of the first parent screen that is an activity of this app, or null.
         */
        String findParent(MivorioActivity activity) {
            // An override of getParentClassNamesArray may return null, and that is handled as
            // having no parents.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // getActivityInfo throws NameNotFoundException when the name is not
                        // declared in this app's package, so only declared activities are
                        // returned.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app: try the next name
                    }
                }
            }
            return null;
        }

        /**
         * True when a parent screen of the activity can be opened. The style name ("material") is
         * not told apart: this app has one style.
         */
        public boolean check(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that Up leads to, first reachable one wins.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected void setContentView() {
    }

    /**
     * Called once the screen is created, with the toolbar's colour and an accent colour; -1 means
     * no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Called after the screen's first layout pass, to load content that may wait.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // This needs the layout set just above. A layout without R.id.toolbar skips the
            // toolbar setup without an error.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow's visibility comes from isParentReachable. Its target is chosen
                // separately, by onOptionsItemSelected through ParentChecker.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Passes the value ThemeUtils.getColorAttr gives for colorPrimary, with -1 for the
            // accent.
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
        }
        // Posting to the decor view defers the call to a later main-thread message, after
        // onPostCreate has returned. The isFinishing test skips the call for a screen closed in
        // between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu the screen has filled; the menu is shown. This base adds no items
     * of its own, whatever the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // Returns the framework default for the menu. inflater and showDefaultItems are not read.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = new ParentChecker().findParent(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing parent instance
                // in the task. finish() closes this screen in every case.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up with no reachable parent, go to the framework's handling.
        return super.onOptionsItemSelected(item);
    }
}
