/*
 * Shows a splash screen and, after two seconds, opens the expansion zip through
 * APKExpansionSupport, stores it in AppState and test-prepares one video from it with a
 * MediaPlayer. The outcome sets AppState.support4k: onPrepared sets it true, onError sets it
 * false, and an exception while opening leaves it unchanged. Each of these three paths sets
 * destination 1, starts the app music, releases the player and finishes the activity.
 */
package com.quanenia.jc3companion;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends ActionBarActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    SplashActivity activity;

    /**
     * Created only when the zip opens; released by whichever callback fires, or in the catch
     * block.
     */
    private MediaPlayer _mediaPlayer;
    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);

        activity = this;

        // A one-shot delay: mountAndContinue runs on the timer thread 2000 ms after creation, then
        // the timer is cancelled so its thread can end.
        final Timer t = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                mountAndContinue();
                t.cancel();
            }
        };
        t.schedule(task, 2000);

        // Obtain the shared Tracker instance.
        CompanionApplication application = (CompanionApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("SplashPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void mountAndContinue() {
        File storagedir = Environment.getExternalStorageDirectory();
        String storagepath = storagedir.getAbsolutePath();

        // Used only for the existence log and the exception message; the zip itself is opened by
        // version numbers below.
        String obbPath = storagepath + "/Android/obb/com.quanenia.jc3companion/main.14.com.quanenia.jc3companion.obb";

        File f = new File(obbPath);

        if (f.exists()) {
            Log.d("OBB", "EXISTS");
        } else {
            Log.d("OBB", "NOT FOUND");
        }

        ZipResourceFile expansionFile = null;
        try {
            // Main and patch versions are both 14.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, 14, 14);


            if (expansionFile != null) {

                // Logs every entry name; showError only writes to the debug log.
                ZipResourceFile.ZipEntryRO entries [] = expansionFile.getAllEntries();

                for(int i = 0; i < entries.length; i++) {
                    showError(entries[i].mFileName);
                }

                // The descriptor covers the entry's bytes inside the zip, and setDataSource is
                // given its offset and length so the player reads only that range.
                AssetFileDescriptor fd = expansionFile.getAssetFileDescriptor("files/videos/4ks4.mov.mp4");

                AppState.instance().expansion = expansionFile;


                // and now using the fd with Media Player...
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);

                _mediaPlayer.reset();

                if (fd != null) {
                    _mediaPlayer.setDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength());
                    fd.close();
                }


                // Prepares in the background; the result arrives in onPrepared or onError, which
                // release the player.
                _mediaPlayer.prepareAsync();

            } else {
                throw new FileNotFoundException(obbPath);
            }
        } catch (Exception e) {

            // Any failure here, a missing expansion file too, sets destination 1, starts music and
            // finishes. support4k is left unchanged on this path.
            showError("Error: " + e.getMessage());
            AppState.instance().destination = 1;

            AppState.instance().startMusic(getApplicationContext());
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
            }
            finish();


        }


    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparing the test video succeeded, so support4k is set.
        AppState.instance().support4k = true;
        AppState.instance().destination = 1;
        AppState.instance().startMusic(getApplicationContext());
        mp.release();
        finish();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showError("Rever to to legacy format");
        AppState.instance().support4k = false;
        AppState.instance().destination = 1;
        AppState.instance().startMusic(getApplicationContext());
        mp.release();
        finish();
        return false;
    }

    private void showError(String error) {

        Log.d("INFO", error);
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
    public void onBackPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();
        CompanionApplication myApp = (CompanionApplication) this.getApplication();
        if (myApp.wasInBackground) {
        }
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CompanionApplication) this.getApplication()).startActivityTransitionTimer();
    }
}
