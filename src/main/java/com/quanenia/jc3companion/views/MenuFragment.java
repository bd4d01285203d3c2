/*
 * A custom RelativeLayout that inflates a slide-out menu and wires its buttons for navigation, an
 * embedded media web page, and a share panel. The host must call setActivity and
 * setOnClickListener before the user taps anything; setRouting is optional. The hamburger button
 * never opens the menu itself: it forwards the tap to the host's listener, which is expected to
 * call toggle. Every menu item checks the alpha of the menu-items group, so it does nothing while
 * the menu is faded out. The media and share panels are mutually exclusive overlays, and the share
 * panel keeps its chosen target as whichever selection marker is visible.
 */
package com.quanenia.jc3companion.views;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanenia.jc3companion.AppState;
import com.quanenia.jc3companion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each constructor calls init after super, so the layout is inflated and all listeners are
 * attached whether the view is built in code or from XML.
 */
public class MenuFragment extends RelativeLayout {
    /**
     * Holds a reference to this view itself; it is set at the start of init.
     */
    MenuFragment fragment;
    /**
     * The host's handler for hamburger taps, used by both the hamburger listener and triggerMenu.
     * If it is still null at that point, the call throws a NullPointerException.
     */
    View.OnClickListener delegate;
    /**
     * Used to finish the screen, start share choosers and build dialogs. It must be supplied
     * through setActivity before the home, map or share actions run.
     */
    Activity activity;

    public MenuFragment(Context context)
    {
        super(context);
        init();

    }

    /**
     * Overrides the View method so the listener is stored as the hamburger delegate rather than
     * attached to the whole layout.
     */
    public void setOnClickListener (View.OnClickListener listener) {
        delegate = listener;
    }

    /**
     * Optional hook. When set, it runs after the destination has been written and before the
     * activity finishes.
     */
    Routing routing = null;
    public void setRouting(Routing r) {
        routing = r;
    }

    public MenuFragment(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init();
    }

    public MenuFragment(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,attrs,defStyle);
        init();
    }

    /**
     * Simulates a hamburger tap by passing the real hamburger view to the delegate, so the host
     * cannot tell it apart from a user tap.
     */
    public void triggerMenu() {
        ImageButton hamburger = (ImageButton) findViewById(R.id.hamburger);
        delegate.onClick(hamburger);
    }

    private void init()
    {
        fragment = this;

        // Inflates the layout with this view as its parent, so every findViewById below searches
        // the inflated children.
        inflate(getContext(), R.layout.fragment_menu, this);

        ImageButton hamburger = (ImageButton) findViewById(R.id.hamburger);
        final ViewGroup menuitems = (ViewGroup) findViewById(R.id.menuitems);

        hamburger.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delegate.onClick(v);
                    }
                }
        );

        final ImageButton home = (ImageButton) findViewById(R.id.home);

        home.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items are ignored while the menu is faded out (alpha below 0.5), so taps
                        // on the invisible items do nothing.
                        if(menuitems.getAlpha() < 0.5) {
                            return;
                        }

                        // Home writes 1 and map writes 3 to the shared AppState before finishing.
                        // Whatever screen resumes next can read this value, and so can the routing
                        // hook.
                        AppState.instance().destination = 1;

                        if (routing != null) {
                            routing.PreRoute();
                        }

                        activity.finish();
                    }
                }
        );

        ImageButton map = (ImageButton) findViewById(R.id.map);

        map.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(menuitems.getAlpha() < 0.5) {
                            return;
                        }

                        AppState.instance().destination = 3;

                        if (routing != null) {
                            routing.PreRoute();
                        }

                        activity.finish();
                    }
                }
        );

        ImageButton closemedia = (ImageButton) findViewById(R.id.closemedia);
        closemedia.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the media panel also loads the blank page, the same as the media
                        // toggle's close branch.
                        ViewGroup mediacontainer = (ViewGroup) findViewById(R.id.mediacontainer);
                        mediacontainer.setVisibility(GONE);
                        WebView webview = (WebView) findViewById(R.id.webView);
                        webview.loadUrl("https://www.studio.example/production/2015/jc3/blank.html");
                    }
                }
        );

        ImageButton closeshare = (ImageButton) findViewById(R.id.closeshare);
        closeshare.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewGroup sharecontainer = (ViewGroup) findViewById(R.id.sharecontainer);
                        sharecontainer.setVisibility(GONE);
                    }
                }
        );

        ImageButton media = (ImageButton) findViewById(R.id.media);
        media.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(menuitems.getAlpha() < 0.5) {
                            return;
                        }

                        ViewGroup mediacontainer = (ViewGroup) findViewById(R.id.mediacontainer);
                        ViewGroup sharecontainer = (ViewGroup) findViewById(R.id.sharecontainer);
                        WebView webview = (WebView) findViewById(R.id.webView);

                        // Opens the media panel if it is hidden, enabling JavaScript before the
                        // page loads and hiding the share panel so only one overlay shows.
                        // Otherwise it blanks the web view and hides the panel.
                        if (mediacontainer.getVisibility() == GONE) {
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.loadUrl("https://www.studio.example/production/2015/jc3/media_android.html");
                            mediacontainer.setVisibility(VISIBLE);
                            if (sharecontainer.getVisibility() == VISIBLE) {
                                sharecontainer.setVisibility(GONE);
                            }
                        } else {
                            webview.loadUrl("https://www.studio.example/production/2015/jc3/blank.html");
                            mediacontainer.setVisibility(GONE);
                        }
                    }
                }
        );

        ImageButton share = (ImageButton) findViewById(R.id.share);
        share.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(menuitems.getAlpha() < 0.5) {
                            return;
                        }

                        ViewGroup mediacontainer = (ViewGroup) findViewById(R.id.mediacontainer);
                        ViewGroup sharecontainer = (ViewGroup) findViewById(R.id.sharecontainer);
                        // Mirrors the media toggle: opening the share panel closes the media
                        // panel, and a second tap closes the share panel.
                        if (sharecontainer.getVisibility() == GONE) {
                            sharecontainer.setVisibility(VISIBLE);
                            if (mediacontainer.getVisibility() == VISIBLE) {
                                mediacontainer.setVisibility(GONE);
                            }
                        } else {
                            sharecontainer.setVisibility(GONE);
                        }
                    }
                }
        );

        // The share panel records its target only as the visibility of these three markers. Each
        // network button hides all three and then shows its own, so after any selection exactly
        // one is visible.
        final TextView sharetext = (TextView) findViewById(R.id.sharetext);

        final ImageButton twitterselect = (ImageButton) findViewById(R.id.twitterselect);
        final ImageButton facebookselect = (ImageButton) findViewById(R.id.facebookselect);
        final ImageButton instagramselect = (ImageButton) findViewById(R.id.instagramselect);

        ImageButton twitter = (ImageButton) findViewById(R.id.twitter);
        ImageButton facebook = (ImageButton) findViewById(R.id.facebook);
        ImageButton instagram = (ImageButton) findViewById(R.id.instagram);
        ImageButton postnow = (ImageButton) findViewById(R.id.postnow);

        twitter.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twitterselect.setVisibility(INVISIBLE);
                        facebookselect.setVisibility(INVISIBLE);
                        instagramselect.setVisibility(INVISIBLE);
                        twitterselect.setVisibility(VISIBLE);
                        sharetext.setText("This will post the following image and message to your Twitter Account:");
                    }
                }
        );

        facebook.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twitterselect.setVisibility(INVISIBLE);
                        facebookselect.setVisibility(INVISIBLE);
                        instagramselect.setVisibility(INVISIBLE);
                        facebookselect.setVisibility(VISIBLE);
                        sharetext.setText("This will post the following image and message to your Facebook wall:");
                    }
                }
        );

        instagram.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twitterselect.setVisibility(INVISIBLE);
                        facebookselect.setVisibility(INVISIBLE);
                        instagramselect.setVisibility(INVISIBLE);
                        instagramselect.setVisibility(VISIBLE);
                        sharetext.setText("This will post the following image and message on your Instagram account:");
                    }
                }
        );

        postnow.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each branch checks its own marker, and the buttons leave only one marker
                        // visible, so at most one share runs. If no marker was ever made visible,
                        // the panel simply closes. The first two branches send identical subject
                        // and text.
                        if (twitterselect.getVisibility() == VISIBLE) {
                            shareItem("JC3 Wingsuit Experience", "I’ve just visited the beautiful islands of Medici - find out where I went. #wingsuit #justcause3");
                        }
                        if(facebookselect.getVisibility() == VISIBLE) {
                            shareItem("JC3 Wingsuit Experience", "I’ve just visited the beautiful islands of Medici - find out where I went. #wingsuit #justcause3");
                        }
                        if(instagramselect.getVisibility() == VISIBLE) {
                            shareImage();
                        }
                        ViewGroup sharecontainer = (ViewGroup) findViewById(R.id.sharecontainer);
                        sharecontainer.setVisibility(GONE);
                    }
                }
        );
    }

    /**
     * Sends a fixed text/plain subject and link through the system chooser. The flag clears the
     * launched share activity when the task is reset from the launcher.
     */
    private void shareTextUrl() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        share.putExtra(Intent.EXTRA_SUBJECT, "Title Of The Post");
        share.putExtra(Intent.EXTRA_TEXT, "http://blog.example");

        activity.startActivity(Intent.createChooser(share, "Share text to..."));
    }

    private void shareImage()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        File imageFileToShare = new File(Uri.parse("android.resource://com.quanenia.jc3companion/raw/shareimage.png").getPath());
        Uri uri = Uri.fromFile(imageFileToShare);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        activity.startActivity(Intent.createChooser(share, "Share image to..."));

    }

    /**
     * Asks the package manager for every activity that accepts a text/plain ACTION_SEND and builds
     * one intent per result, pinned to that package. The first intent becomes the chooser's base
     * and the rest are passed as initial intents. For example, with three matches, one is removed
     * to create the chooser and two are shown alongside it. If nothing matches, nothing is
     * launched.
     */
    private void shareItem(String subject, String text)
    {
        // The default body is the subject and text joined by one space. Two of the named packages
        // instead get a separate subject extra, with the body joined by CRLF or by LF.
        String msg = subject + " " + text;
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                // A package with several matching activities produces one intent per activity,
                // because only the package is set on each intent and not a component.
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                if(packageName.equals("com.twitter.android")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                } else
                if(packageName.equals("com.google.android.gm")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, subject + "\r\n" + text);
                } else
                if(packageName.equals("com.android.email")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + text);
                } else {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }

                File imageFileToShare = new File(Uri.parse("android.resource://com.quanenia.jc3companion/raw/shareimage.png").getPath());
                Uri uri = Uri.fromFile(imageFileToShare);
                // The stream extra is put on the query intent share, not on the targeted intents
                // that reach the chooser.
                share.putExtra(Intent.EXTRA_STREAM, uri);

                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);

            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share to ...");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            // Launched for a result with request code 0, so any result is delivered to the host
            // activity's onActivityResult.
            activity.startActivityForResult(chooserIntent, 0);
        }
    }

    /**
     * Shows a single-button alert titled "Message" whose button closes the dialog and does nothing
     * else.
     */
    private void showMessage(String error){
        new AlertDialog.Builder(activity)
                .setTitle("Message")
                .setMessage(error)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    /**
     * Reports the menu as open only when its alpha is strictly above 0.5, so at exactly 0.5 this
     * returns false.
     */
    public boolean isOpen() {
        final ViewGroup menuitems = (ViewGroup) findViewById(R.id.menuitems);
        return menuitems.getAlpha() > 0.5;
    }

    /**
     * Fades the menu items and the divider line together, each starting after delay milliseconds.
     * The hamburger icon is swapped immediately, without waiting for the fade.
     */
    public void toggle(int delay) {
        final ViewGroup menuitems = (ViewGroup) findViewById(R.id.menuitems);
        final ViewGroup menuline = (ViewGroup) findViewById(R.id.menuline);

        final ImageButton hamburger = (ImageButton) findViewById(R.id.hamburger);

        // Closing: both groups fade to 0 and the icon goes back to the hamburger image. Nothing
        // changes their visibility when the fade ends; only a cancelled fade sets them to GONE.
        if(menuitems.getAlpha() > 0.5) {
            menuitems.animate().alpha(0f).setStartDelay(delay);
            menuline.animate().alpha(0f).setStartDelay(delay).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    menuline.setVisibility(GONE);
                    menuitems.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            Bitmap bm=BitmapFactory.decodeResource(this.getResources(),R.drawable.hamburger);
            hamburger.setImageBitmap(bm);
        } else {
            // Opening: the views are made visible first so the fade to 1 can be seen. This matters
            // when a cancelled close has left them GONE. The icon becomes the x image.
            menuline.setVisibility(VISIBLE);
            menuitems.setVisibility(VISIBLE);
            menuitems.animate().alpha(1f).setStartDelay(delay);
            menuline.animate().alpha(1f).setStartDelay(delay);
            Bitmap bm=BitmapFactory.decodeResource(this.getResources(),R.drawable.x);
            hamburger.setImageBitmap(bm);
        }
    }

    /**
     * A callback the host can use to prepare for navigation. It runs on the UI thread from the
     * home and map listeners, before the activity finishes.
     */
    public interface Routing {
        void PreRoute();
    }
}
