/*
 * Checks PlayerActivity through AppHost: the play button, the scrubber, what happens at the end of
 * normal and looping clips, and VR mode with its countdown and skip button. Each test reaches the
 * player from the map with play() and then runs the host for fixed numbers of milliseconds.
 * Between runs the tests read the status of the player's _pfasset, its _mode field and the
 * visibility of its views.
 */
package com.quanenia.jc3companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrabex.android.lib.PFAssetStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 13 and 14: the player's controls, its end, and its VR mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The cast throws ClassCastException if playFromMap does not leave the player as the current
     * screen.
     */
    private static PlayerActivity play(AppHost host, String clip) throws Exception {
        host.openMap();
        host.playFromMap(clip);
        return (PlayerActivity) host.screen();
    }

    @Test
    public void playPauseScrubberAndTheEndOpensTheMap() throws Exception {
        AppHost host = new AppHost().home();
        PlayerActivity player = play(host, "w4-vsud-1920.mp4");
        SeekBar scrubber = (SeekBar) player.findViewById(R.id.scrubber);
        ImageButton play = (ImageButton) player.findViewById(R.id.play);
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
        // The scrubber's range is the clip length from AppHost, and its progress uses the same
        // units as the playback time: progress 600 is expected to give playback time 600 below.
        assertEquals(AppHost.CLIP_DURATION, scrubber.getMax());
        assertTrue(scrubber.isEnabled());

        host.click(R.id.play);
        assertEquals(PFAssetStatus.PAUSED, player._pfasset.getStatus());
        // While the clip is paused, the button is expected to show icon_pause.
        assertEquals(R.drawable.icon_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The seek is made the way a drag makes it: start tracking, set progress to 600, then stop
        // tracking. After 50 ms the asset is expected to be at 600.
        player.onStartTrackingTouch(scrubber);
        scrubber.setProgress(600);
        player.onStopTrackingTouch(scrubber);
        host.run(50);
        assertEquals(600f, player._pfasset.getPlaybackTime(), 0f);

        host.click(R.id.play);
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
        host.run(200);
        // Once the clip plays again, the scrubber must have moved past 600 within 200 ms, so its
        // progress follows playback.
        assertTrue(scrubber.getProgress() > 600);

        host.run(400);
        // A further 400 ms runs past the end of the clip. For this non-looping clip the end is
        // expected to set the shared destination to 3 and open the map.
        assertEquals(3, AppState.instance().destination);
        assertTrue(host.screen() instanceof MapActivity);
    }

    @Test
    public void endRestartsInLoopModeAndBackReturnsHome() throws Exception {
        AppHost host = new AppHost().home();
        PlayerActivity player = play(host, "surpicco-loop.mp4");
        // A looping clip hides the scrubber.
        assertEquals(View.GONE, player.findViewById(R.id.scrubber).getVisibility());

        host.run(1500);
        // After 1500 ms the same player is still showing and the loop clip is still reported as
        // playing.
        assertTrue(host.screen() == player);
        assertTrue(host.playing().contains("files/videos/surpicco-loop.mp4"));

        player.onBackPressed();
        host.run(100);
        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void vrCountsDownOnBothEyesThenPlaysAndRestartsAtTheEnd() throws Exception {
        AppHost host = new AppHost().home();
        PlayerActivity player = play(host, "w4-manea-1920.mp4");

        host.click(R.id.vr);
        // VR is mode 2. Entering it is expected to pause the clip and to hide the play button and
        // the menu while the mask is shown.
        assertEquals(2, player._mode);
        assertEquals(View.VISIBLE, player.findViewById(R.id.mask).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.menufragment).getVisibility());
        assertEquals(PFAssetStatus.PAUSED, player._pfasset.getStatus());
        host.run(1300);
        // After 1300 ms both eye views read 9, so the two countdown labels are expected to stay in
        // step.
        assertEquals("9", ((TextView) player.findViewById(R.id.countleft)).getText().toString());
        assertEquals("9", ((TextView) player.findViewById(R.id.countright)).getText().toString());

        host.run(9000);
        // A further 9000 ms ends the countdown: the count screen is hidden and the clip plays.
        assertEquals(View.GONE, player.findViewById(R.id.countscreen).getVisibility());
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
        host.run(1500);
        // In VR mode the end of this clip is expected to keep the same player on screen, still
        // playing, instead of opening the map.
        assertTrue(host.screen() == player);
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
    }

    @Test
    public void skipPlaysAtOnceAndVrAgainReturnsToNormal() throws Exception {
        AppHost host = new AppHost().home();
        PlayerActivity player = play(host, "w4-lighthouse-1920.mp4");

        host.click(R.id.vr);
        host.run(100);
        host.click(R.id.skipbutton);
        assertEquals(View.GONE, player.findViewById(R.id.skipscreen).getVisibility());
        // Skip ends the countdown at once, hiding the skip screen and starting playback.
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());

        host.click(R.id.vr);
        // Pressing VR again is expected to return to mode 0 and show the play button and the
        // scrubber again.
        assertEquals(0, player._mode);
        assertEquals(View.GONE, player.findViewById(R.id.mask).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.scrubber).getVisibility());
    }
}
