/*
 * Plays one video, named by the "video" intent extra, full screen through a PF view and asset, and
 * keeps the on-screen controls in step with the asset's status. The asset is created on the first
 * window focus and starts playing at once. It reports back through onStatusMessage, which enables
 * the scrubber, starts a 33 ms timer that moves the thumb, and on completion either leaves the
 * activity or rewinds and replays. The VR button switches between mode 0 and mode 2; entering mode
 * 2 pauses playback and runs a ten-second countdown before playing again. PreRoute, onDestroy and
 * the stop listener tear down in the same order: stop, release the view, release the asset, remove
 * the view. PreRoute and onDestroy hold the activity lock while doing so, and the thumb timer
 * takes the same lock.
 */
package com.quanenia.jc3companion;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

public class PlayerActivity extends ActionBarActivity implements PFAssetObserver, MenuFragment.Routing, SeekBar.OnSeekBarChangeListener {

    PlayerActivity activity;

    ViewGroup _frameContainer;
    ViewGroup mask;
    ViewGroup _countscreen;
    ViewGroup _skipscreen;
    TextView _countleft;
    TextView _countright;

    SeekBar _scrubber;

    /**
     * Set together in loadVideo and cleared together by each teardown path.
     */
    PFView _pfview = null;
    PFAsset _pfasset = null;
    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;

    Timer _scrubberMonitorTimer;
    /**
     * Cleared while the user drags the scrubber, so the monitor timer leaves the thumb under the
     * finger alone; set again when the drag ends.
     */
    boolean _updateThumb = true;
    boolean visible = false;
    /**
     * Flipped only by vrListener; the VR button handler tracks its state in _mode instead.
     */
    boolean _vrMode = false;

    // 0 = normal view, 2 = VR view
    int _mode = 0;

    /**
     * Seconds left before playback resumes after entering mode 2; the VR button handler resets it
     * to 11 each time the countdown starts.
     */
    int _countdown = 10;
    /**
     * Countdown timer; onPause and onBackPressed cancel it and set it back to null.
     */
    Timer _playcountdown;

    protected Tracker mTracker;

    /**
     * Tears the player down and closes the activity; once _pfasset is null a click does nothing.
     */
    private View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_pfasset != null) {
                _pfasset.stop();
                _pfview.release();
                _pfasset.release();
                _pfasset = null;
                // The view reference is still needed for the removal, so _pfview is cleared only
                // after this line.
                _frameContainer.removeView(_pfview.getView());
                _pfview = null;
                finish();
            }
        }
    };

    /**
     * Switches between mode 0 at 80 degrees field of view with the mask hidden and mode 2 at 100
     * degrees with the mask shown. _vrMode flips after the switch, so it records the mode just
     * entered.
     */
    private View.OnClickListener vrListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_vrMode) {
                _pfview.setMode(0, 2.0f);
                _pfview.setFieldOfView(80);
                showControls(true);
                mask.setVisibility(View.GONE);
            } else {
                _pfview.setMode(2, 2.0f);
                _pfview.setFieldOfView(100);
                showControls(false);
                mask.setVisibility(View.VISIBLE);
            }
            _vrMode = !_vrMode;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_player);

        final MenuFragment fragment = (MenuFragment) findViewById(R.id.menufragment);
        fragment.setActivity(this);
        fragment.setRouting(this);
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.toggle(0);
            }
        });


        _frameContainer = (ViewGroup) findViewById(R.id.playercontainer);
        mask = (ViewGroup) findViewById(R.id.mask);

        _countscreen = (ViewGroup) findViewById(R.id.countscreen);
        _countleft = (TextView)findViewById(R.id.countleft);
        _countright = (TextView)findViewById(R.id.countright);

        _skipscreen = (ViewGroup) findViewById(R.id.skipscreen);

        ImageButton _skipbutton = (ImageButton) findViewById(R.id.skipbutton) ;
        // Skips the rest of the countdown: stops the timer, hides both count overlays and starts
        // playback at once.
        _skipbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _playcountdown.cancel();
                _playcountdown.purge();
                _countscreen.setVisibility(View.GONE);
                _skipscreen.setVisibility(View.GONE);
                _pfasset.play();
            }
        });

        final ImageButton playbutton = (ImageButton) findViewById(R.id.play) ;
        playbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                    _pfasset.pause();

                } else {
                    _pfasset.play();
                }
            }
        });


        ImageButton vrbutton = (ImageButton) findViewById(R.id.vr) ;
        vrbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks are ignored while the countdown shows, so the mode cannot flip back
                // mid-count.
                if(_countscreen.getVisibility() != View.VISIBLE) {

                    // _mode alternates between 0 and 2, and the same value is passed to setMode at
                    // the end.
                    if (_mode == 0) {
                        _mode = 2;
                    } else {
                        _mode = 0;
                    }

                    if (_mode == 2) {
                        playbutton.setVisibility(View.GONE);
                        _scrubber.setVisibility(View.GONE);
                        fragment.setVisibility(View.GONE);

                        _pfview.setFieldOfView(100);
                        mask.setVisibility(View.VISIBLE);

                        // Playback is held until the countdown reaches 0 or the skip button is
                        // pressed.
                        if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                            _pfasset.pause();
                        }

                        _playcountdown = new Timer();
                        // Ticks run on the timer thread and post to the UI thread, where the count
                        // and every view change happen.
                        TimerTask task = new TimerTask() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        _countdown--;
                                        if (_countdown == 0 ) {
                                            _playcountdown.cancel();
                                            _playcountdown.purge();
                                            _countscreen.setVisibility(View.GONE);
                                            _skipscreen.setVisibility(View.GONE);
                                            _pfasset.play();
                                        }
                                        _countleft.setText("" + _countdown);
                                        _countright.setText("" + _countdown);
                                    }
                                });
                            }
                        };

                        // Starting at 11 with a zero delay makes the first tick show 10 at once.
                        // Ticks at 0, 1000 … 10000 ms then bring the count to 0, when playback
                        // starts, so the viewer sees 10 down to 1 over about ten seconds.
                        _countdown = 11;
                        _countleft.setText("" + _countdown);
                        _countright.setText("" + _countdown);
                        _countscreen.setVisibility(View.VISIBLE);
                        _skipscreen.setVisibility(View.VISIBLE);

                        _playcountdown.schedule(task, 0, 1000);

                    } else {
                        playbutton.setVisibility(View.VISIBLE);
                        // The scrubber stays hidden in loop mode, as it is in onCreate.
                        if (!AppState.instance().loop)
                            _scrubber.setVisibility(View.VISIBLE);
                        fragment.setVisibility(View.VISIBLE);

                        mask.setVisibility(View.GONE);
                        _pfview.setFieldOfView(80);
                    }
                    _pfview.setMode(_mode, 0.0f);
                }
            }

        });



        // Null means no thumb timer is running; onStatusMessage creates one on PLAYING and clears
        // it on STOPPED or COMPLETE.
        _scrubberMonitorTimer = null;

        _scrubber = (SeekBar) findViewById(R.id.scrubber);
        _scrubber.setOnSeekBarChangeListener(this);
        // Stays disabled until the first PLAYING status, when the duration is known and becomes
        // the maximum.
        _scrubber.setEnabled(false);
        if (AppState.instance().loop)
            _scrubber.setVisibility(View.GONE);


        // Obtain the shared Tracker instance.
        CompanionApplication application = (CompanionApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("PlayerPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }


    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();

        if (_pfasset != null) {
            _pfasset.stop();
            _pfview.release();
            _pfasset.release();
            _pfasset = null;
            _frameContainer.removeView(_pfview.getView());
            _pfview = null;
            System.gc();
        }
    }

    /**
     * Releases the player without finishing. Callers set AppState.destination first and call
     * finish afterwards. A second call does nothing because _pfasset is already null.
     */
    public synchronized void PreRoute() {
        if (_pfasset != null) {
            _pfasset.stop();
            _pfview.release();
            _pfasset.release();
            _pfasset = null;
            _frameContainer.removeView(_pfview.getView());
            _pfview = null;
            System.gc();
        }
    }


    /**
     * Any status other than PLAYING leads to play, so a freshly loaded asset starts.
     */
    private void playpause( ) {
        if(_pfasset.getStatus() == PFAssetStatus.PLAYING) {
            _pfasset.pause();
        } else {
            _pfasset.play();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Loads only on the first focus gain; later gains keep the existing asset because _pfasset
        // is no longer null.
        if (hasFocus) {
            if (_pfasset == null) {

                String url = getIntent().getStringExtra("video");
                loadVideo(url);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (_pfview != null) {
            _pfview.handleOrientationChange();
        }
    }

    public void showControls(boolean bShow) {

    }

    /**
     * Needs _frameContainer, so it only works after onCreate. The view is added at index 0, so it
     * is drawn beneath the container's other children.
     */
    public void loadVideo(String filename) {
        _pfview = PFObjectFactory.view(this);

        // Passing this as the observer routes every status change to onStatusMessage.
        _pfasset = PFObjectFactory.assetFromAssetFileDescriptor(this, AppState.instance().getFD(filename), this);
        _pfview.displayAsset(_pfasset);
        // Add the view to the player container
        _frameContainer.addView(_pfview.getView(), 0);
        _pfview.setFieldOfView(80);

        playpause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusMessage(final PFAsset asset, final PFAssetStatus status) {

        // Looked up on each message because the button is only a local variable in onCreate.
        final ImageButton playbutton = (ImageButton) findViewById(R.id.play) ;

        switch (status) {
            case LOADED:
                Log.d("SimplePlayer", "Loaded");
                break;

            case DOWNLOADING:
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
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playbutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_play));

                // Looping is enabled on every PLAYING status while AppState.loop is set.
                if (AppState.instance().loop)
                    asset.enableLoop(true);

                _scrubber.setEnabled(true);
                // The maximum and the thumb position both come from the asset cast to int, so
                // scrubber values and seek targets share one unit; fractions are dropped.
                _scrubber.setMax((int) asset.getDuration());

                // Only one thumb timer exists at a time. PAUSED does not cancel it, so pause and
                // play cycles keep the same timer.
                if (_scrubberMonitorTimer == null) {
                    _scrubberMonitorTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            // While the user drags, _updateThumb is false, so the timer does not
                            // move the thumb under the finger. PreRoute and onDestroy hold the same
                            // lock while they release the view.
                            synchronized (PlayerActivity.this) {
                                if (_updateThumb)
                                    _scrubber.setProgress((int) asset.getPlaybackTime());
                                if (_pfview != null) {
                                    _pfview.handleOrientationChange();
                                }
                            }
                        }
                    };
                    // Runs every 33 ms, about 30 times a second, and also asks the view to handle
                    // orientation on each tick.
                    _scrubberMonitorTimer.schedule(task, 0, 33);
                }
                break;
            case PAUSED:
                Log.d("SimplePlayer", "Paused");
                playbutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_pause));
                break;
            case STOPPED:
                Log.d("SimplePlayer", "Stopped");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer = null;
                }
                break;

            case COMPLETE:
                Log.d("SimplePlayer", "Complete");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (_scrubberMonitorTimer!= null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer = null;
                }

                // In mode 0 without looping, the end of playback leaves the player with
                // destination 3. In mode 2 or loop mode the asset rewinds to 0 and plays again.
                if (_mode == 0 && !AppState.instance().loop) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AppState.instance().destination = 3;
                            PreRoute();
                            finish();
                        }
                    });
                } else {
                    _pfasset.setPLaybackTime(0.0f);
                    // The task has a 33 ms period, but its UI runnable cancels the timer right
                    // after calling play. Further ticks matter only if one fires before that
                    // runnable runs.
                    final Timer t = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    _pfasset.play();
                                    t.cancel();
                                    t.purge();

                                }
                            });
                        }
                    };
                    t.schedule(task, 0, 33);
                }
                break;

            case ERROR:
                Log.d("SimplePlayer", "Error");
                break;
        }


    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        _updateThumb = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Seeks only when the drag ends, not on every change, because onProgressChanged is empty.
        _pfasset.setPLaybackTime(seekbar.getProgress());
        _updateThumb = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CompanionApplication) getApplication()).startActivityTransitionTimer();
        if (_pfasset != null) {
            if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                _pfasset.pause();
            }
        }
        // Cancels any running countdown and hides its overlays, so the activity comes back to a
        // paused player without the count.
        if (_playcountdown != null) {
            _playcountdown.cancel();
            _playcountdown.purge();
            _playcountdown = null;
        }
        _countscreen.setVisibility(View.GONE);
        _skipscreen.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (_playcountdown != null) {
            _playcountdown.cancel();
            _playcountdown.purge();
            _playcountdown = null;

        }
        // The destination is set before PreRoute and finish, as on completion, where the value is
        // 3.
        AppState.instance().destination = 1;
        PreRoute();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        CompanionApplication myApp = (CompanionApplication) this.getApplication();
        // Resumes only when the application reports it was in the background and the asset is
        // PAUSED, which includes an asset the user paused.
        if (myApp.wasInBackground) {
            if (_pfasset != null) {
                if (_pfasset.getStatus() == PFAssetStatus.PAUSED) {
                    _pfasset.play();
                }
            }
        }
        myApp.stopActivityTransitionTimer();
    }
}
