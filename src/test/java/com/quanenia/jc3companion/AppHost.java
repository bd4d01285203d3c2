/*
 * Stands in for the device in the app's tests. The constructor resets the AppState singleton and
 * copies a stub expansion file into external storage, deleting named entries with the zip tool. It
 * maps each entry's offset to its name, so a shadow MediaPlayer's source can be named. Tests call
 * start or home, pass time with run, and act with click, leave and comeBack. After each step,
 * transitions() closes a finishing screen, hands its result to the launcher and builds the next
 * started activity, keeping one screen above the launcher.
 */
package com.quanenia.jc3companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric. It puts the expansion file in place, gives the media player
 * the media info of any clip, and acts as the activity manager: it starts each activity that the
 * launcher asks for, and hands a finished screen's result back to the launcher. Time runs for
 * real, so that the app's own timers fire, and the main looper's clock follows it.
 */
public class AppHost {
    /**
     * Path relative to the test run's working directory; it is copied over the installed obb each
     * time a host is made.
     */
    public static final String OBB = "stubs/main.14.com.quanenia.jc3companion.obb";
    /** Every placeholder clip and track lasts this long, in milliseconds. */
    public static final int CLIP_DURATION = 1000;

    /**
     * Every MediaPlayer made during the test; both the create listener and playing() use it under
     * its own lock.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Maps an entry's data offset in the obb to its name, so a descriptor opened at that offset
     * resolves to that entry.
     */
    private final Map<Long, String> clips = new HashMap<>();
    private ActivityController<MainActivity> launcher;
    private ActivityController<? extends Activity> screen;
    private Intent screenIntent;

    /**
     * Installs the expansion file, leaving out the named entries.
     */
    public AppHost(String... without) throws IOException, InterruptedException {
        // The app's classes, and so AppState, outlive a test under Robolectric.
        AppState state = AppState.instance();
        // Each field is reset so that no value set by an earlier test in the same process carries
        // into this one.
        state.stopMusic();
        state.destination = -1;
        state.content = "";
        state.loop = false;
        state.support4k = false;
        state.expansion = null;

        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.quanenia.jc3companion");
        dir.mkdirs();
        File obb = new File(dir, "main.14.com.quanenia.jc3companion.obb");
        // REPLACE_EXISTING is needed because the file from an earlier test, possibly with entries
        // deleted, is still there.
        Files.copy(new File(OBB).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (String entry : without) {
            // The external zip command must be on the PATH; waitFor keeps the entry scan below
            // from reading a file still being rewritten.
            new ProcessBuilder("zip", "-q", "-d", obb.getPath(), entry).inheritIO().start().waitFor();
        }
        for (ZipResourceFile.ZipEntryRO entry : new ZipResourceFile(obb.getPath()).getAllEntries()) {
            // Entries are read after the deletions, so a removed clip has no offset to match.
            clips.put(entry.mOffset, entry.mFileName);
        }
        // A clip is known by its entry's name, whatever descriptor it is played through.
        DataSource.setFileDescriptorTransform((fd, offset) -> clips.getOrDefault(offset, "fd:" + offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_DURATION, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a device, a call in the wrong state throws or reports an error.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            synchronized (players) {
                players.add(player);
            }
        });
    }

    /**
     * Starts the launcher, as the device does when the app's icon is tapped.
     */
    public AppHost start() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        shown(launcher.get());
        transitions();
        return this;
    }

    /**
     * Lets the given time pass, handling screen changes as they come.
     */
    public void run(long millis) throws InterruptedException {
        // Time moves in 50 ms slices: a real sleep so the app's Timer threads can fire, then the
        // looper clock moves the same amount; run(120) makes three slices, 150 ms in all.
        for (long passed = 0; passed < millis; passed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            transitions();
        }
    }

    private void transitions() {
        // Idling first lets finish and startActivity calls posted in the last step happen before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (launcher == null) {
            return;
        }
        // A finishing screen is taken through the rest of its lifecycle, and its result reaches
        // the launcher, whose onActivityResult calls AppState.next and may start a screen at once.
        if (screen != null && screen.get().isFinishing()) {
            ShadowActivity finished = shadowOf(screen.get());
            screen.pause().stop().destroy();
            screen = null;
            shadowOf(launcher.get()).receiveResult(screenIntent, finished.getResultCode(), finished.getResultIntent());
        }
        // Read after the result is delivered, so a screen started in reply is built in the same
        // call.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next != null) {
            screenIntent = next;
            screen = Robolectric.buildActivity(activityClass(next), next).setup();
            // Focus is given as a device gives it to the top activity.
            screen.windowFocusChanged(true);
            shown(screen.get());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // An unknown class name fails the test with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void shown(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
    }

    /**
     * Starts the app and runs it until Home is shown.
     */
    public AppHost home() throws InterruptedException {
        start();
        run(2500);
        return this;
    }

    /**
     * Taps the view with the given id on the screen.
     */
    public void click(int id) {
        // A screen must be showing and must hold a view with this id.
        screen.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From Home, opens the menu and its Map entry.
     */
    public void openMap() throws InterruptedException {
        click(R.id.hamburger);
        // 4000 ms lets the menu finish opening before the Map entry is tapped.
        run(4000);
        click(R.id.map);
        run(200);
    }

    /**
     * From the Map, follows the map page's link to the clip.
     */
    public void playFromMap(String clip) throws InterruptedException {
        WebView map = screen.get().findViewById(R.id.webView2);
        // Calls the web view client directly with a video URL, as the map page's link would,
        // without loading any page.
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "video://" + clip);
        run(300);
    }

    /**
     * The screens that the analytics tracker was told of, in order.
     */
    public static List<String> screenViews() {
        List<String> screens = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // The screen name is the third space-separated word of each log line tagged Tracker.
            screens.add(item.msg.split(" ")[2]);
        }
        return screens;
    }

    public MainActivity launcher() {
        return launcher.get();
    }

    /**
     * The screen on top of the launcher, or null.
     */
    public Activity screen() {
        return screen == null ? null : screen.get();
    }

    /**
     * Pauses the screen, as when the user leaves the app.
     */
    public void leave() {
        // The screen is stopped, not finished, so comeBack can restart it; the pause arms
        // CompanionApplication's transition timer.
        screen.pause().stop();
    }

    public void comeBack() {
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name of the entry that each playing player plays.
     */
    public List<String> playing() {
        List<String> names = new ArrayList<>();
        synchronized (players) {
            for (MediaPlayer player : players) {
                ShadowMediaPlayer shadow = shadowOf(player);
                // Only players in the STARTED state count; prepared, paused or stopped players are
                // left out.
                if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                    names.add(name(shadow.getDataSource()));
                }
            }
        }
        return names;
    }

    private String name(DataSource source) {
        for (String clip : clips.values()) {
            // Rebuilds a DataSource from each entry name to match the name the descriptor
            // transform gave; an unknown source falls back to its string form.
            if (DataSource.toDataSource(clip).equals(source)) {
                return clip;
            }
        }
        return String.valueOf(source);
    }
}
