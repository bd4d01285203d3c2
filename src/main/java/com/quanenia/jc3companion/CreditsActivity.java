package com.quanenia.jc3companion;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Credits screen. Every way out sets destination 1, so AppState.next returns to home.
 */
public class CreditsActivity extends ActionBarActivity {
    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_credits);

        ImageButton close = (ImageButton)findViewById(R.id.closecredits);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same destination as the back key, so both exits lead home.
                AppState.instance().destination = 1;
                CreditsActivity.this.finish();
            }
        });

        // Get our tracker to log google analytics.
        CompanionApplication application = (CompanionApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("CreditsPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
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
        AppState.instance().destination = 1;
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        CompanionApplication myApp = (CompanionApplication) this.getApplication();
        // Read before the transition timer is stopped below.
        if (myApp.wasInBackground)
        {
            //Start the music again after returning from the background
            AppState.instance().startMusic(getApplicationContext());
        }

        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        CompanionApplication myApp = (CompanionApplication)this.getApplication();
        // Started on every pause and stopped in the next onResume. This pair is what feeds
        // wasInBackground across screen changes.
        myApp.startActivityTransitionTimer();
    }
}
