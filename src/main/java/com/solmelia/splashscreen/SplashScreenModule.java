/*
 * Exposes the splash dialog to JavaScript as the native module "RNSplashScreen". showSplash and
 * hideSplash pass the current activity to SplashScreen. When that activity is null, show does
 * nothing and hide falls back to the activity last shown.
 */
package com.solmelia.splashscreen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SplashScreenModule extends ReactContextBaseJavaModule {
    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSplashScreen";
    }

    @ReactMethod
    public void showSplash() {
        SplashScreen.show(getCurrentActivity());
    }

    @ReactMethod
    public void hideSplash() {
        SplashScreen.hide(getCurrentActivity());
    }
}
