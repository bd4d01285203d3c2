/*
 * Keeps one analytics Tracker, built on first use under the object's lock, and at most one pending
 * java.util.Timer that screens arm and disarm. startActivityTransitionTimer always cancels any
 * earlier timer first, so only one countdown is ever live. stopActivityTransitionTimer cancels it
 * and clears wasInBackground, while the timer's own thread sets the flag and stops the music
 * through AppState.
 */
package com.quanenia.jc3companion;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the analytics tracker and tells when the app went to the background. Each screen starts
 * the transition timer in onPause and stops it in onResume; when no screen resumes before it runs
 * out, the app is in the background and the music stops.
 */
public class CompanionApplication extends Application {
    /**
     * A pause followed by a resume within these two seconds counts as a screen change, not as
     * leaving the app.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private Tracker mTracker;
    private Timer mActivityTransitionTimer;

    /**
     * Read by onResume before it stops the timer, which clears it again.
     */
    public volatile boolean wasInBackground;

    /**
     * Gets the default Tracker for this Application, made on the first call.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    public void startActivityTransitionTimer() {
        stopTimer();
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread, not the main thread, which is why
                // wasInBackground is volatile.
                wasInBackground = true;
                AppState.instance().stopMusic();
            }
        }, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        stopTimer();
        wasInBackground = false;
    }

    private void stopTimer() {
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
            mActivityTransitionTimer = null;
        }
    }
}
