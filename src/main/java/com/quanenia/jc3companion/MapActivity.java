/*
 * Map screen: it hosts the map view and the menu, and tapping the menu toggles it at once. The
 * shared music is started on every focus gain and again after a return from the background. Back
 * sets destination 1, which AppState.next maps to the home screen, then finishes. onPause and
 * onResume start and stop the application's transition timer.
 */
package com.quanenia.jc3companion;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenia.jc3companion.views.MapFragment;
import com.quanenia.jc3companion.views.MenuFragment;
import com.quanenia.jc3companion.views.ZoomView;

public class MapActivity extends ActionBarActivity{
    protected Tracker mTracker;
    private MapActivity activity;
    private ZoomView zoomView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_map);

        final MapFragment mapfragment = (MapFragment)findViewById(R.id.mapfragment);

        // Gives the map fragment a reference to this activity.
        mapfragment.activity = this;

        final MenuFragment fragment = (MenuFragment)findViewById(R.id.menufragment);
        // No routing is set here, unlike the home screen.
        fragment.setActivity(this);
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu with 0, as the home screen does when closing it. There is no
                // animating flag on this screen.
                fragment.toggle(0);
            }
        });


        // Get our tracker to log google analytics.
        CompanionApplication application = (CompanionApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MapPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // startMusic does nothing while a player exists, so repeated focus gains never stack
        // tracks.
        if(hasFocus){
            AppState.instance().startMusic(getApplicationContext());
        }
    }

    @Override
    public void onBackPressed(){
        // Code 1 makes AppState.next launch the home screen.
        AppState.instance().destination = 1;
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        CompanionApplication myApp = (CompanionApplication) this.getApplication();
        // Music is restarted after a return from the background.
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
        // Paired with stopActivityTransitionTimer in onResume.
        myApp.startActivityTransitionTimer();
    }


}
