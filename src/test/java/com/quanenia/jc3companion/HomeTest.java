/*
 * Tests Home through AppHost: each test starts the app to Home, taps views by id and lets real
 * time pass. It then checks the top screen, view positions and alpha, the menu, browser intents,
 * analytics screen views and playing clips. The exit test installs a SecurityManager that turns
 * System.exit into an exception so the test run survives, and restores the old one in finally.
 */
package com.quanenia.jc3companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quanenia.jc3companion.views.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Arrays;

/**
 * Jobs 5 to 9 and 15: Home's buttons, menu, links, credits and exit, and each screen's view.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void phonePlaysTheStartClipFourSecondsLater() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.phone);
        // After 3000 ms of the four-second delay Home is still on top with the buttons at alpha 0;
        // 1500 ms more passes four seconds and the player opens.
        host.run(3000);
        assertTrue(host.screen() instanceof HomeActivity);
        assertEquals(0f, host.screen().findViewById(R.id.buttons).getAlpha(), 0f);

        host.run(1500);
        assertTrue(host.screen() instanceof PlayerActivity);
        assertEquals("/videos/start-4k.mp4", host.screen().getIntent().getStringExtra("video"));
        // The start clip is the only entry playing, so neither Home's clip nor any music plays on.
        assertEquals(Arrays.asList("files/videos/start-4k.mp4"), host.playing());
    }

    @Test
    public void menuTapSlidesThePanelsAndOpensTheMenuThenToggles() throws Exception {
        AppHost host = new AppHost().home();
        MenuFragment menu = host.screen().findViewById(R.id.menufragment);
        View left = host.screen().findViewById(R.id.left);

        host.click(R.id.hamburger);
        host.run(4000);
        assertTrue(menu.isOpen());
        // When the menu is open, the left panel has slid off to a negative x.
        assertTrue(left.getX() < 0);

        host.click(R.id.hamburger);
        host.run(500);
        assertFalse(menu.isOpen());
    }

    @Test
    public void phoneTappedAgainSlidesEverythingBackAndClosesTheMenu() throws Exception {
        AppHost host = new AppHost().home();
        MenuFragment menu = host.screen().findViewById(R.id.menufragment);
        host.click(R.id.hamburger);
        host.run(4000);

        // Tapping phone while the menu is open reverses the slide instead of playing the clip:
        // panels return to x 0, buttons to alpha 1, and Home stays on top.
        host.click(R.id.phone);
        host.run(3000);
        assertFalse(menu.isOpen());
        assertEquals(0f, host.screen().findViewById(R.id.left).getX(), 0f);
        assertEquals(0f, host.screen().findViewById(R.id.phonecontainer).getX(), 0f);
        assertEquals(1f, host.screen().findViewById(R.id.buttons).getAlpha(), 0f);
        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void focusAfterStopShowsOneVideo() throws Exception {
        AppHost host = new AppHost().home();
        HomeActivity home = (HomeActivity) host.screen();
        // Calling stop and then a focus gain directly must leave exactly one player view in the
        // container.
        home.stop();
        home.onWindowFocusChanged(true);

        ViewGroup container = (ViewGroup) home.findViewById(R.id.playercontainer);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void linksOpenTheBrowser() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.preorder);
        // Browser links are started from Home itself, not the launcher, so they are read from
        // Home's shadow, where AppHost does not look.
        Intent preorder = shadowOf(host.screen()).getNextStartedActivity();
        host.click(R.id.jc3);
        Intent jc3 = shadowOf(host.screen()).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, preorder.getAction());
        assertEquals("https://companion-game.example/buy", preorder.getDataString());
        assertEquals("https://companion-game.example", jc3.getDataString());
    }

    @Test
    public void creditsCloseAndBackReturnHome() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.credits);
        host.run(100);
        assertTrue(host.screen() instanceof CreditsActivity);
        host.click(R.id.closecredits);
        host.run(100);
        assertTrue(host.screen() instanceof HomeActivity);

        host.click(R.id.credits);
        host.run(100);
        // Back on Credits returns to Home, just as the close button does.
        host.screen().onBackPressed();
        host.run(100);
        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void backOnHomeFinishesAndExits() throws Exception {
        AppHost host = new AppHost().home();
        host.screen().onBackPressed();
        // AppState holds 99 as the destination here; the launcher acts on it during the next run.
        assertEquals(99, AppState.instance().destination);

        SecurityManager manager = System.getSecurityManager();
        // checkPermission is overridden empty so that no other permission check is refused; only
        // exit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Within run the launcher receives Home's result and calls System.exit(0), which the
            // manager turns into the SecurityException caught below.
            host.run(100);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(manager);
        }
        assertTrue(host.launcher().isFinishing());
    }

    @Test
    public void eachScreenSendsItsScreenView() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.credits);
        host.run(100);
        host.click(R.id.closecredits);
        host.run(100);
        host.openMap();
        host.playFromMap("alba-loop.mp4");

        // Each screen sends one view when shown, so returning to Home logs HomePage a second time.
        assertEquals(Arrays.asList("SplashPage", "HomePage", "CreditsPage", "HomePage", "MapPage", "PlayerPage"),
                AppHost.screenViews());
    }
}
