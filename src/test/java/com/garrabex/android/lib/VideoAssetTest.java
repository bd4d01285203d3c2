/*
 * Tests media assets against Robolectric's shadow MediaPlayer, with AppHost installing the
 * expansion file and moving the main looper on in real time. Every status the observer receives is
 * appended to one list, so each test asserts the exact sequence. A local HttpServer on a free port
 * serves a zero-filled clip in two halves. When the request has a query it pauses a second between
 * them, so download tests can either finish or be cancelled mid-transfer.
 */
package com.garrabex.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.quanenia.jc3companion.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 16: the library's video assets, from the expansion file and from a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAssetTest {
    /**
     * Only the length of this zero-filled body matters; the downloaded file is checked against it.
     */
    private static final byte[] CLIP = new byte[100000];

    private final List<PFAssetStatus> statuses = new ArrayList<>();
    private final PFAssetObserver observer = (asset, status) -> statuses.add(status);
    private AppHost host;
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = Robolectric.setupActivity(Activity.class);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(CLIP, 0, 50000);
                body.flush();
                // A request with any query, such as ?slow, stalls for one second after the first
                // 50000 bytes; a plain request sends both halves at once.
                sleep(exchange.getRequestURI().getQuery() == null ? 0 : 1000);
                body.write(CLIP, 50000, 50000);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AssetFileDescriptor clip(String name) throws Exception {
        // Both version arguments are 14, matching the obb file that AppHost installs.
        return APKExpansionSupport.getAPKExpansionZipFile(activity, 14, 14).getAssetFileDescriptor(name);
    }

    private String url(String query) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4" + query;
    }

    @Test
    public void playBeforePreparedPlaysWhenReadyThenPausesSeeksAndCompletes() throws Exception {
        PFAsset asset = PFObjectFactory.assetFromAssetFileDescriptor(activity, clip("files/videos/alba-loop.mp4"), observer);
        asset.play();
        // Play is called before the asset is prepared, yet after 100 ms the statuses are LOADED
        // and then PLAYING.
        host.run(100);
        assertEquals(Arrays.asList(PFAssetStatus.LOADED, PFAssetStatus.PLAYING), statuses);
        assertEquals(AppHost.CLIP_DURATION, asset.getDuration(), 0f);

        asset.pause();
        // Seeking to 800 of the 1000 ms clip leaves 200 ms, so 300 ms of play runs past the end
        // and reaches COMPLETE.
        asset.setPLaybackTime(800);
        host.run(50);
        assertEquals(800f, asset.getPlaybackTime(), 0f);
        asset.play();
        host.run(300);
        assertEquals(PFAssetStatus.COMPLETE, asset.getStatus());

        asset.stop();
        host.run(50);
        // Stop rewinds the playback time to 0 and adds STOPPED as the last status.
        assertEquals(0f, asset.getPlaybackTime(), 0f);
        assertEquals(Arrays.asList(PFAssetStatus.LOADED, PFAssetStatus.PLAYING, PFAssetStatus.PAUSED,
                PFAssetStatus.PLAYING, PFAssetStatus.COMPLETE, PFAssetStatus.STOPPED), statuses);
        asset.release();
    }

    @Test
    public void loopingAssetNeverCompletes() throws Exception {
        PFAsset asset = PFObjectFactory.assetFromUri(activity,
                android.net.Uri.parse("file:///sdcard/clip.mp4"), observer);
        asset.enableLoop(true);
        asset.play();
        // 2500 ms is longer than two plays of the 1000 ms clip, so a clip that did not loop would
        // have reached COMPLETE.
        host.run(2500);
        assertEquals(PFAssetStatus.PLAYING, asset.getStatus());
        assertFalse(statuses.contains(PFAssetStatus.COMPLETE));
    }

    @Test
    public void missingClipReportsError() throws Exception {
        PFAsset asset = PFObjectFactory.assetFromAssetFileDescriptor(activity, clip("files/videos/none.mp4"), observer);
        asset.play();
        host.run(100);
        // none.mp4 is not in the expansion file, so ERROR is the only status, with no LOADED or
        // PLAYING.
        assertEquals(Arrays.asList(PFAssetStatus.ERROR), statuses);
    }

    @Test
    public void urlIsDownloadedOnceThenPlayedFromTheFile() throws Exception {
        assertFalse(PFObjectFactory.assetFromUrlExists(activity, url("")));
        PFAsset asset = PFObjectFactory.assetFromUrl(activity, url(""), observer);
        asset.play();
        host.run(1000);
        // Statuses before the last three are not fixed exactly; only DOWNLOADING must come before
        // DOWNLOADED.
        assertTrue(statuses.indexOf(PFAssetStatus.DOWNLOADING) < statuses.indexOf(PFAssetStatus.DOWNLOADED));
        assertEquals(Arrays.asList(PFAssetStatus.DOWNLOADED, PFAssetStatus.LOADED, PFAssetStatus.PLAYING),
                statuses.subList(statuses.size() - 3, statuses.size()));
        assertEquals(100, asset.getDownloadProgress());
        // getUrl now names the local file, whose size equals the full 100000 bytes served.
        assertEquals(CLIP.length, new File(asset.getUrl()).length());
        assertTrue(PFObjectFactory.assetFromUrlExists(activity, url("")));

        asset.release();
        statuses.clear();
        // A second asset for the same URL skips the download and goes straight to LOADED and
        // PLAYING from the saved file.
        PFObjectFactory.assetFromUrl(activity, url(""), observer).play();
        host.run(100);
        assertEquals(Arrays.asList(PFAssetStatus.LOADED, PFAssetStatus.PLAYING), statuses);
    }

    @Test
    public void downloadThatFailsReportsErrorAndOneReleasedIsCancelled() throws Exception {
        // No context is registered for missing.mp4, so the server answers 404, the download ends
        // in ERROR, and no file is kept.
        String missing = url("").replace("clip.mp4", "missing.mp4");
        PFObjectFactory.assetFromUrl(activity, missing, observer);
        host.run(500);
        assertEquals(Arrays.asList(PFAssetStatus.ERROR), statuses);
        assertFalse(PFObjectFactory.assetFromUrlExists(activity, missing));

        statuses.clear();
        // Release at 300 ms lands inside the one-second stall, so the last status is
        // DOWNLOADCANCELLED and no file for the URL remains.
        PFAsset slow = PFObjectFactory.assetFromUrl(activity, url("?slow"), observer);
        host.run(300);
        slow.release();
        host.run(1500);
        assertEquals(PFAssetStatus.DOWNLOADCANCELLED, statuses.get(statuses.size() - 1));
        assertFalse(PFObjectFactory.assetFromUrlExists(activity, url("?slow")));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the handler thread's interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
