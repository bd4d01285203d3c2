/*
 * Application subclass that runs static init hooks after the parent's own setup in
 * attachBaseContext and onCreate. The creation hook registers RealNameSDKManager's shared activity
 * lifecycle callbacks, so they observe activities created afterwards.
 */
package com.bz.simplesdk.realname;

import android.app.Application;
import android.content.Context;

import com.game.realname.sdk.RealNameSDKManager;
import com.quanenia.jc3companion.CompanionApplication;

public class FakeApp extends CompanionApplication {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextInit(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateInit(this);
    }

    public static void attachBaseContextInit(Context context) {
    }

    public static void onCreateInit(Application application) {
        application.registerActivityLifecycleCallbacks(RealNameSDKManager.activityLifecycleCallbacks);
    }
}
