/*
 * Acts as a hub: on creation it sets AppState's destination to 0 and asks AppState for the next
 * screen, and each result from a finished screen makes the same call again.
 */
package com.quanenia.jc3companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It opens the splash, and each screen that finishes hands back here, so that
 * AppState.next opens the screen it chose.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.instance().destination = 0;
        AppState.instance().next(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppState.instance().next(this);
    }
}
