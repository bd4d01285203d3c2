/*
 * Drives the map screen through AppHost, starting each test from home() and running the host
 * between steps. One test follows a link in the bundled map.html to the player and back. The other
 * places a marker on MapFragment, then touches the marker and the play button of the panel it
 * opens. The asserts read the screen AppHost reports, the shared AppState loop flag and the web
 * view's last loaded URL.
 */
package com.quanenia.jc3companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanenia.jc3companion.views.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Jobs 11 and 12: the web map's links and the map markers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void mapLinkPlaysItsClipLoopingAndBackReturnsHome() throws Exception {
        AppHost host = new AppHost().home();
        host.openMap();
        WebView map = host.screen().findViewById(R.id.webView2);
        assertEquals("file:///android_asset/map.html", shadowOf(map).getLastLoadedUrl());
        try (InputStream page = host.screen().getAssets().open("map.html")) {
            // The page is read straight from the assets, so the test fails early if map.html no
            // longer holds the link that playFromMap follows below.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"video://alba-loop.mp4\""));
        }

        host.playFromMap("alba-loop.mp4");
        assertTrue(host.screen() instanceof PlayerActivity);
        // A clip reached from a map link is expected to set the shared loop flag; the marker's
        // play button below leaves it false.
        assertTrue(AppState.instance().loop);
        assertTrue(host.playing().contains("files/videos/alba-loop.mp4"));

        host.screen().onBackPressed();
        host.run(100);
        host.openMap();
        host.screen().onBackPressed();
        host.run(100);
        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void markerShowsItsPlaceAndItsPlayButtonPlaysTheClip() throws Exception {
        AppHost host = new AppHost().home();
        host.openMap();
        MapFragment map = host.screen().findViewById(R.id.mapfragment);
        map.addInfo();
        map.addMarker(100, 300, R.drawable.linelong, 90007);
        host.run(100);

        // A marker takes touches 125 pixels above it.
        touch(map, 100, 280 - 125);
        host.run(100);
        // The first touch lands at x 100, y 155, which is 280 minus the 125-pixel offset, for a
        // marker placed at y 300. The test expects it to show the place name in child 4 of the
        // fragment and dim the map image to alpha 0.6.
        assertEquals("Centrcom", ((TextView) map.getChildAt(4)).getText().toString());
        assertEquals(0.6f, host.screen().findViewById(R.id.mapimage).getAlpha(), 0f);

        touch(map, 200, 400 - 125);
        host.run(300);
        assertTrue(host.screen() instanceof PlayerActivity);
        assertEquals("/videos/w4-centrcom-1920.mp4", host.screen().getIntent().getStringExtra("video"));
        assertFalse(AppState.instance().loop);
    }

    /**
     * Sends only ACTION_DOWN with no matching UP, so the map has to react to the down event alone.
     * The event is recycled only after dispatchTouchEvent has returned.
     */
    private static void touch(MapFragment map, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }
}
