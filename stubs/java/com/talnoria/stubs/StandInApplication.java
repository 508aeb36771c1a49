package com.talnoria.stubs;

import android.app.Application;

/**
 * The application that Robolectric's settings give the app under test and the console start: it
 * puts in the phone's parts that Robolectric lacks (the Android Keystore).
 */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
    }
}
