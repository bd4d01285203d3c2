/*
 * Exercises the slide-out menu through AppHost on the Home and map screens: whether its entries
 * navigate, how its media and share panels show and hide, and which intents the share panel's post
 * button starts. The tests open the menu with the hamburger button and run the host before using
 * its entries. The share test first registers two plain-text ACTION_SEND handlers with
 * Robolectric's package manager, so that a chooser with a main intent and initial intents can be
 * built.
 */
package com.quanenia.jc3companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: the menu's routes, and its media and share panels.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void entriesRouteOnlyWhileTheMenuIsOpen() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.map);
        // The menu is still closed here, so clicking its map entry must not finish Home: entries
        // are expected to act only once the menu is open.
        assertFalse(host.screen().isFinishing());

        host.openMap();
        assertTrue(host.screen() instanceof MapActivity);

        // Here the menu is opened on the map screen and given 500 ms before its home entry is
        // clicked.
        host.click(R.id.hamburger);
        host.run(500);
        host.click(R.id.home);
        host.run(100);
        assertTrue(host.screen() instanceof HomeActivity);
    }

    @Test
    public void mediaOpensTheMediaPageHidesShareAndClosesToTheBlankPage() throws Exception {
        AppHost host = new AppHost().home();
        host.click(R.id.hamburger);
        // The panels are used only after a 4000 ms run following the hamburger click, since the
        // first test shows that entries are ignored while the menu is closed.
        host.run(4000);
        View media = host.screen().findViewById(R.id.mediacontainer);
        View share = host.screen().findViewById(R.id.sharecontainer);
        WebView web = host.screen().findViewById(R.id.webView);

        host.click(R.id.share);
        // Share is opened first so that the test can show that opening media hides it.
        host.click(R.id.media);
        assertEquals(View.VISIBLE, media.getVisibility());
        assertEquals(View.GONE, share.getVisibility());
        assertEquals("https://www.studio.example/production/2015/jc3/media_android.html",
                shadowOf(web).getLastLoadedUrl());

        host.click(R.id.closemedia);
        assertEquals(View.GONE, media.getVisibility());
        // Closing the media panel loads the blank page into the same web view, so the media page
        // does not stay loaded behind the hidden panel.
        assertEquals("https://www.studio.example/production/2015/jc3/blank.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void postNowSharesTextToThePickedAppOrTheImageForInstagram() throws Exception {
        AppHost host = new AppHost().home();
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "ComposerActivity";
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "ComposeActivity";
        // Twitter is registered first and Gmail second. The asserts below expect the picked app,
        // Twitter, to be the chooser's main intent and Gmail to be the first initial intent.
        shadowOf(host.screen().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        shadowOf(host.screen().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        host.click(R.id.hamburger);
        host.run(4000);
        host.click(R.id.share);

        host.click(R.id.twitter);
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.twitterselect).getVisibility());
        assertTrue(((TextView) host.screen().findViewById(R.id.sharetext)).getText().toString().contains("Twitter"));
        host.click(R.id.postnow);
        Intent chooser = shadowOf(host.screen()).getNextStartedActivity();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.twitter.android", text.getPackage());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("JC3 Wingsuit Experience "));
        Intent mailText = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.google.android.gm", mailText.getPackage());
        // The picked app and the other apps get different text: the Twitter text has a space after
        // the title, and the mail text has a CRLF line break after it.
        assertTrue(mailText.getStringExtra(Intent.EXTRA_TEXT).startsWith("JC3 Wingsuit Experience\r\nI’ve just visited"));
        // Posting also closes the share panel, which is why share is clicked open again below.
        assertEquals(View.GONE, host.screen().findViewById(R.id.sharecontainer).getVisibility());

        host.click(R.id.share);
        host.click(R.id.instagram);
        // Picking Instagram makes the Twitter mark INVISIBLE rather than GONE, so the mark keeps
        // its space in the layout.
        assertEquals(View.INVISIBLE, host.screen().findViewById(R.id.twitterselect).getVisibility());
        host.click(R.id.postnow);
        Intent image = shadowOf(host.screen()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("file:///raw/shareimage.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
