package com.talnoria.stubs;

import android.app.Application;

import com.talnoria.stubs.gateway.GatewayStandIn;

/**
 * The application that Robolectric's settings give the app under test and the console start: it
 * puts in the phone's parts that Robolectric lacks (the Android Keystore), and starts the stand-in
 * gateway that the app's fixed host names reach on this machine.
 */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
        GatewayStandIn.shared();
    }
}
