package com.solmelia;

import com.facebook.soloader.SoLoader;

import java.io.File;

/** Robolectric starts this in place of MainApplication: it gives SoLoader the native library folder a device has. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File libs = new File(getApplicationInfo().dataDir, "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getPath();
        SoLoader.deinitForTest();
        super.onCreate();
    }
}
