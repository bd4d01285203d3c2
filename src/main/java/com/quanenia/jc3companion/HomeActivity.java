/*
 * Shows a panoramic video from the expansion file behind two side images, a phone button and a
 * menu. When the window gains focus and no video is loaded, it starts the shared music and loads
 * the 4K or the standard video according to AppState.support4k. loadVideo creates the view and
 * asset and polls orientation on a timer, and stop tears all of it down. To navigate, it sets
 * AppState.destination, calls stop, then finishes: 2 with a start video, 4 for credits, 99 on
 * back. onPause and onResume pause and resume the video and start or stop the application's
 * transition timer.
 */
package com.quanenia.jc3companion;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFObjectFactory;
import com.garrabex.android.lib.PFView;
import com.quanenia.jc3companion.views.MenuFragment;

import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends ActionBarActivity implements PFAssetObserver, MenuFragment.Routing {

    /**
     * The panoramic view is inserted here at index 0.
     */
    ViewGroup _playercontainer = null;
    /**
     * Set by loadVideo and cleared by stop. _pfasset being null is the "no video" test used by the
     * focus, stop, resume and pause code.
     */
    PFView _pfview = null;
    PFAsset _pfasset = null;
    Timer _orientationTimer;
    /**
     * Self reference, so the anonymous listeners and timer tasks can call stop on this activity.
     */
    HomeActivity activity;
    MenuFragment fragment;

    // Touch / sensor navigation mode
    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;
    protected Tracker mTracker;

    /**
     * Set when a tap starts a sequence and cleared when its last animation ends or is cancelled.
     * While it is true, phone and menu taps are ignored.
     */
    boolean animating = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be set before content exists.
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_home);

        fragment = (MenuFragment)findViewById(R.id.menufragment);
        fragment.setActivity(this);
        // Routing points back here, so the fragment can call PreRoute, which stops the video
        // before navigating.
        fragment.setRouting(this);

        _playercontainer = (ViewGroup)findViewById(R.id.playercontainer);

        final ImageView left = (ImageView)findViewById(R.id.left);
        final ImageView right = (ImageView)findViewById(R.id.right);
        final ImageButton phone = (ImageButton)findViewById(R.id.phone);
        final ViewGroup phonecontainer =(ViewGroup)findViewById(R.id.phonecontainer);
        final ViewGroup buttons = (ViewGroup)findViewById(R.id.buttons);
        ImageButton preorder = (ImageButton)findViewById(R.id.preorder);
        ImageButton jc3 = (ImageButton)findViewById(R.id.jc3);
        // Opens the purchase page in an external browser.
        preorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://companion-game.example/buy"));
                startActivity(browserIntent);
            }
        });
        // Opens the game's page in an external browser.
        jc3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://companion-game.example"));
                startActivity(browserIntent);
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!animating){
                    animating = true;
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // An alpha above 0.5 means the home layout is showing, so this tap hides it.
                    // Otherwise the tap restores it.
                    if(buttons.getAlpha() > 0.5){
                        // Clearing the listener stops a listener left on this view's animator from
                        // an earlier run from clearing animating too early.
                        buttons.animate().alpha(0).setStartDelay(0).setDuration(500).setListener(null);
                        left.animate().x(-width).setStartDelay(1000).setDuration(1500);
                        right.animate().x(width).setStartDelay(1000).setDuration(1500);
                        // Timing: the buttons fade from 0 to 500 ms, the side images slide out
                        // from 1000 to 2500 ms, and the phone slides from 2500 to 3500 ms. For
                        // example, on a 1080 px wide display the phone ends at x = 1080 / 2.25 =
                        // 480.
                        phonecontainer.animate().x((int)(width / 2.25f)).setStartDelay(2500).setDuration(1000).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        // Fires at 4000 ms, after the phone slide ends at 3500 ms. It then sets
                        // the video and destination 2, the video case in AppState.next. TimerTask
                        // runs on the timer's own thread, so stop() and finish() are handed to the UI
                        // thread.
                        final Timer callerTimer = new Timer();
                        TimerTask callerTimerTask = new TimerTask() {
                            @Override
                            public void run() {

                                // The start video matches the resolution chosen for the home
                                // video.
                                if(AppState.instance().support4k)
                                    AppState.instance().content = "/videos/start-4k.mp4";
                                else
                                    AppState.instance().content = "/videos/start-1920.mp4";

                                AppState.instance().destination = 2;
                                // Cancelling the timer lets its thread end once this single run is
                                // done.
                                callerTimer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.stop();
                                        finish();
                                    }
                                });
                            }
                        };

                        callerTimer.schedule(callerTimerTask, 4000);
                    }
                    else{
                        // Closes the menu first, so the restored layout does not show with the
                        // menu still open.
                        if(fragment.isOpen()){
                            fragment.toggle(0);
                        }

                        phonecontainer.animate().x(0).setStartDelay(0).setDuration(1000).setListener(null);
                        left.animate().x(0).setStartDelay(1000).setDuration(1500);
                        // The right image returns to the x position equal to the left image's
                        // width, which places it just after the left one. The buttons then fade in
                        // from 2000 to 2500 ms, and that animation's listener clears animating.
                        right.animate().x(left.getWidth()).setStartDelay(1000).setDuration(1500);
                        buttons.animate().alpha(1).setStartDelay(2000).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    }
                }
            }
        });

        // Runs the same hiding sequence as the phone button, then opens the menu.
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!animating){
                    animating = true;
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    if(buttons.getAlpha() > 0.5){
                        buttons.animate().alpha(0).setStartDelay(0).setDuration(500).setListener(null);
                        left.animate().x(-width).setStartDelay(1000).setDuration(1500);
                        right.animate().x(width).setStartDelay(1000).setDuration(1500);
                        phonecontainer.animate().x((int)(width / 2.25f)).setStartDelay(2500).setDuration(1000).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        // 3500 is the time in ms at which the phone slide above ends.
                        fragment.toggle(3500);
                    }
                    else{
                        fragment.toggle(0);
                        // No listener runs on this path, so animating is cleared here directly.
                        animating = false;
                    }
                }
            }
        });

        ImageButton credits = (ImageButton) findViewById(R.id.credits);
        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credits are code 4 in AppState.next. The video is stopped before finishing, so
                // its timer and view are released.
                AppState.instance().destination = 4;
                activity.stop();
                finish();
            }
        });

        // Get our tracker to log google analytics.
        CompanionApplication application = (CompanionApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("HomePage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Called by the menu fragment before it navigates, so the video and the orientation timer are
     * shut down.
     */
    @Override
    public void PreRoute() {
        stop();
    }

    /**
     * Guarded by _pfasset, so it does nothing when no video is loaded. The timer is cancelled
     * before the view is released, and the orientation task holds the same lock, so it stops calling
     * into the view. The view leaves the container, so a later load does not stack a second one.
     */
    public synchronized void stop(){
        if(_pfasset != null){
            _orientationTimer.cancel();
            _orientationTimer.purge();
            _orientationTimer = null;

            _pfasset.stop();
            _pfview.release();
            _pfasset.release();
            _playercontainer.removeView(_pfview.getView());
            _pfasset = null;
            _pfview = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // The _pfasset check means focus coming back while a video is loaded does not load a
        // second one. startMusic does nothing if music is already playing.
        if(hasFocus && _pfasset == null){
            AppState.instance().startMusic(getApplicationContext());
            if(AppState.instance().support4k){
                loadVideo("/videos/4ks4.mov.mp4");
            }
            else
            {
                loadVideo("/videos/s4.mov.mp4");
            }
        }
    }

    /**
     * Meant for when no video is loaded. It builds the view and the asset from the expansion file
     * descriptor, and this activity receives the asset's status callbacks.
     */
    public void loadVideo(String filename){
        _pfview = PFObjectFactory.view(this);

        _pfasset = PFObjectFactory.assetFromAssetFileDescriptor(this, AppState.instance().getFD(filename), this);

        // set the view to display our asset
        _pfview.displayAsset(_pfasset);

        // add the view to the player container
        _playercontainer.addView(_pfview.getView(), 0);

        // Now, start movie playback
        _pfview.setViewRotationOffsetX(180);
        _pfasset.play();

        // Set the starting FOV
        _pfview.setFieldOfView(80.0f);

        // Keep the view updated with the device orientation
        _orientationTimer = new Timer();
        TimerTask orientationTimerTask = new TimerTask() {
            @Override
            public void run() {
                // stop() holds the same lock, so a run that has begun ends before the view is
                // released, and a later one finds _pfview null.
                synchronized (HomeActivity.this) {
                    if (_pfview != null) {
                        _pfview.handleOrientationChange();
                    }
                }

            }
        };

        // Poll orientation at ~30 FPS (33 ms interval).
        _orientationTimer.schedule(orientationTimerTask, 0, 33);
    }

    @Override
    public void onStatusMessage(PFAsset asset, PFAssetStatus status) {
        // Status callbacks only log, except PLAYING and STOPPED, which toggle keep-screen-on, and
        // PLAYING, which also turns looping on.
        switch (status) {
            case LOADED:
                Log.d("SimplePlayer", "Loaded");
                break;
            case DOWNLOADING:
                // The progress is read from the _pfasset field, not from the asset argument.
                Log.d("SimplePlayer", "Downloading 360\ufffd movie: " + _pfasset.getDownloadProgress() + " percent complete");
                break;
            case DOWNLOADED:
                Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
                break;
            case DOWNLOADCANCELLED:
                Log.d("SimplePlayer", "Download cancelled");
                break;
            case PLAYING:
                Log.d("SimplePlayer", "Playing");
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Looping is set again every time PLAYING is reported, so a restarted asset also
                // loops.
                asset.enableLoop(true);
                break;
            case PAUSED:
                Log.d("SimplePlayer", "Paused");
                break;
            case STOPPED:
                Log.d("SimplePlayer", "Stopped");
                // Clearing the window flag is posted to the UI thread, so it runs there whatever
                // thread delivers the status.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                break;
            case COMPLETE:
                Log.d("SimplePlayer", "Complete");
                break;
            case ERROR:
                Log.d("SimplePlayer", "Error");
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // 99 makes AppState.next finish and end the process.
        AppState.instance().destination = 99;

        this.activity.stop();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        CompanionApplication myApp = (CompanionApplication) this.getApplication();
        // wasInBackground comes from the application. startMusic does nothing if a player already
        // exists.
        if (myApp.wasInBackground)
        {
            //Start the music again after returning from the background
            AppState.instance().startMusic(getApplicationContext());
        }

        // The video resumes only when returning from the background and only if onPause had paused
        // it.
        if (myApp.wasInBackground &&
                _pfasset != null &&
                _pfasset.getStatus() == PFAssetStatus.PAUSED)
        {
            _pfasset.play();
        }

        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        CompanionApplication myApp = (CompanionApplication)this.getApplication();
        myApp.startActivityTransitionTimer();

        // Only a playing asset is paused, so onResume can tell from the PAUSED status that it
        // should resume.
        if (_pfasset != null &&
                _pfasset.getStatus() == PFAssetStatus.PLAYING)
        {
            _pfasset.pause();
        }
    }
}
