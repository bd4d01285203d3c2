/*
 * Drives the app from a cold start through AppHost. It checks which screen is on top, AppState's
 * 4K flag, and the clip and music names the shadow players are playing. Each test builds a fresh
 * host, so the expansion file and AppState start over every time.
 */
package com.quanenia.jc3companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Jobs 1 to 3: the start through Splash to Home, and the music in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startOpensSplashThenHomeWith4kAndMusic() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.screen() instanceof SplashActivity);

        host.run(2500);

        assertTrue(host.screen() instanceof HomeActivity);
        assertTrue(AppState.instance().support4k);
        // With the full expansion file the splash picks the 4K background clip, and a track under
        // files/music/ plays beside it.
        assertTrue(host.playing().contains("files/videos/4ks4.mov.mp4"));
        assertTrue(music(host).startsWith("files/music/"));
    }

    @Test
    public void splashTakesTheNon4kPathWhenTheClipIsMissing() throws Exception {
        // With the 4K clip deleted from the expansion file, support4k is false and the non-4K
        // background clip plays.
        AppHost host = new AppHost("files/videos/4ks4.mov.mp4").start();
        host.run(2500);

        assertTrue(host.screen() instanceof HomeActivity);
        assertFalse(AppState.instance().support4k);
        assertTrue(host.playing().contains("files/videos/s4.mov.mp4"));
    }

    @Test
    public void splashGoesHomeWithoutAnExpansionFile() throws Exception {
        AppHost host = new AppHost();
        new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.quanenia.jc3companion/main.14.com.quanenia.jc3companion.obb").delete();
        host.start();
        host.run(2500);

        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void musicStopsInTheBackgroundAndTheNextTrackStartsOnReturn() throws Exception {
        AppHost host = new AppHost().start();
        host.run(2500);
        String first = music(host);

        host.leave();
        // 2500 ms is past the 2000 ms transition window, so the timer marks the app as in the
        // background and stops the music.
        host.run(2500);
        assertTrue(((CompanionApplication) host.launcher().getApplication()).wasInBackground);
        assertEquals("", music(host));

        host.comeBack();
        // On return a different track plays than before, and the background clip plays again.
        assertNotEquals(first, music(host));
        assertTrue(music(host).startsWith("files/music/"));
        assertTrue(host.playing().contains("files/videos/4ks4.mov.mp4"));
    }

    private static String music(AppHost host) {
        // Returns the first playing name under files/music/, or an empty string when no track
        // plays.
        List<String> playing = host.playing();
        for (String name : playing) {
            if (name.startsWith("files/music/")) {
                return name;
            }
        }
        return "";
    }
}
