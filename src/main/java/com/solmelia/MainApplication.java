/*
 * Keeps one React Native host for the process, created when the application object is constructed,
 * and prepares native library loading in onCreate.
 */
package com.solmelia;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.solmelia.newarchitecture.MainApplicationReactNativeHost;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing false skips native exopackage loading.
        SoLoader.init(this, false);
    }
}
