/*
 * Runs a launcher screen end to end under Robolectric and prints what it shows. main sets the
 * screen property and runs this class through JUnitCore; open starts LocalServer on the fixed
 * PORT, then launch resolves and sets up the activity, runServices hands each started intent to
 * its service, and describe reads the views back. launch creates a single AudioService and
 * registers its binder, so the screen's bindService and the intents that runServices forwards both
 * reach that one instance. The server is started before launch so that the lists' remote locations
 * answer while the screen starts, and it is closed when open ends.
 */
package com.mivorio.dev672015.app766604;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * The start: opens a screen from the launcher under Robolectric as Android would, and prints what
 * it shows. It does the host's part: resolves the launcher activity, takes it through its
 * lifecycle, hands the intents it starts to their services, and serves the remote locations.
 * Run it with: mvn -B -q test-compile exec:exec -Dscreen=Audio280983 (or Audio280980).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final String PKG = "com.mivorio.dev672015.app766604";
    /** One minute of audio for every data source, as a device has the files. */
    private static final int DURATION_MS = 60000;

    /**
     * Shared by launch, which creates it, and runServices, which sends AudioService intents to it;
     * each launch replaces it.
     */
    static AudioService audioService;

    public static void main(String[] args) {
        // Without an argument the screen is Audio280983; open reads the property with the same
        // default, so running under a test runner also works.
        System.setProperty("screen", (args.length > 0) ? args[0] : "Audio280983");
        Result result = new JUnitCore().run(Launch.class);
        // Each failure's trace goes to stderr, and the exit code is 0 only when every test passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws IOException {
        try (LocalServer server = serve()) {
            Activity screen = launch(System.getProperty("screen", "Audio280983")).get();
            System.out.println(describe(screen));
        }
    }

    /** Serves the lists' remote locations on this machine: files, the remote playlist, the stream. */
    static LocalServer serve() throws IOException {
        byte[] wav;
        // The same WAV bytes answer every audio path below.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio280983/chime.wav")) {
            wav = in.readAllBytes();
        }
        // The fixed PORT is used instead of a free one because the lists' remote locations name
        // that port.
        String base = "http://127.0.0.1:" + LocalServer.PORT;
        return new LocalServer(LocalServer.PORT)
            .serve("/Audio280983/playlist.txt", "text/plain",
                base + "/Audio280983/list1.wav\n" + base + "/Audio280983/list2.wav\n")
            .serve("/Audio280983/remote.wav", "audio/x-wav", wav)
            .serve("/Audio280983/list1.wav", "audio/x-wav", wav)
            .serve("/Audio280983/list2.wav", "audio/x-wav", wav)
            .serve("/Audio280980/remote.wav", "audio/x-wav", wav)
            .serve("/stream", "audio/mpeg", wav)
            .serve("/7.html", "text/html", "<html><body>3,1,7,32,5,128,Live Song</body></html>");
    }

    /** Starts the launcher activity whose class name ends with the given screen name. */
    static ActivityController<? extends Activity> launch(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports DURATION_MS, one minute, and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        ComponentName audio = new ComponentName(app, AudioService.class);
        // After this, any bindService to this component receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audio, audioService.onBind(new Intent()));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        // Only launcher activities of PKG are considered, and the match is on "." plus the name,
        // so a class that merely ends in the same letters after another word is not chosen.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                try {
                    Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    Intent start = new Intent(main).setClassName(PKG, info.activityInfo.name);
                    // setup takes the activity through create, start, post-create, resume and
                    // becoming visible.
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, start).setup();
                    // Runs after setup, so intents the screen started during its lifecycle are
                    // handled before the controller is returned.
                    runServices();
                    return controller;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No launcher activity " + screen);
    }

    /** Hands each intent started so far to its service, as Android does, until none is left. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Every intent gets the next start id, beginning at 1, as a new start would on a device.
        for (int startId = 1; ; startId++) {
            // Idling first lets work posted by the previous command run and perhaps start further
            // intents; the loop ends only when none is left after idling.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // AudioService intents go to the bound instance rather than a new one, so the
                // screen and its commands share one player.
                if (cls == AudioService.class) {
                    audioService.onStartCommand(intent, 0, startId);
                } else if (IntentService.class.isAssignableFrom(cls)) {
                    // The worker thread's part, run here in order.
                    IntentService service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                } else {
                    // Any other service is built anew for each intent and given it through
                    // startCommand.
                    Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the screen shows: title, now-playing line, times, rows and the controls' states. */
    static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("== ").append(screen.getTitle()).append('\n');
        out.append("now playing: ").append(text(screen, R.id.track_title)).append("  [")
            .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append("]\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder is created and bound for every item without any layout pass, so rows that would
        // be off screen are described too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row as the list shows it when scrolled to.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The activated row is marked with ">", and rows are numbered from 1.
            out.append(row.isActivated() ? " > " : "   ").append(i + 1).append(". ")
                .append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description)).append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        out.append("controls: play ").append(state(screen, R.id.play)).append(", pause ").append(state(screen, R.id.pause))
            .append(", previous ").append(state(screen, R.id.prev)).append(", next ").append(state(screen, R.id.next))
            .append(", shuffle ").append(state(screen, R.id.indicator_shuffle))
            .append(", repeat ").append(state(screen, R.id.indicator_repeat))
            .append(", seek bar ").append(seekBar == null ? "none" : seekBar.getProgress() + "/" + seekBar.getMax());
        return out.toString();
    }

    private static String text(Object parent, int id) {
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        // A missing view or one that is not a TextView gives an empty string.
        return (view instanceof TextView) ? ((TextView) view).getText().toString() : "";
    }

    private static String state(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Views that are missing, invisible or gone all count as hidden.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "hidden";
        }
        String tint = "";
        if (view instanceof ImageView && ((ImageView) view).getColorFilter() instanceof PorterDuffColorFilter) {
            // The tint is printed as eight hex digits of the filter's ARGB colour, and only for a
            // PorterDuffColorFilter.
            tint = String.format(" #%08X", ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor());
        }
        return (view.isEnabled() ? "shown" : "disabled") + tint;
    }
}
