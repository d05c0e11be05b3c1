/*
 * Supplies the app's own native modules to React Native. Each module is built around the
 * ReactApplicationContext that the framework passes in. This package adds no view managers, so
 * views such as the canvas come from the other packages in the list.
 */
package com.solmelia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solmelia.appsystem.AppSystemModule;
import com.solmelia.canvas.JGCanvasModule;
import com.solmelia.haptics.HapticsModule;
import com.solmelia.imagecodescanner.ImageCodeScannerModule;
import com.solmelia.ocr.MlKitOcrModule;
import com.solmelia.qcloudrealtime.QCloudRealTimeModule;
import com.solmelia.splashscreen.SplashScreenModule;
import com.solmelia.tencentmap.TencentMapModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppPackage implements ReactPackage {

    /**
     * Builds new module instances on every call. The list from Arrays.asList has a fixed size, so
     * callers cannot add to it.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // 注册应用自己的原生模块
        return Arrays.<NativeModule>asList(
            new AppSystemModule(reactContext),
            new HapticsModule(reactContext),
            new ImageCodeScannerModule(reactContext),
            new JGCanvasModule(reactContext),
            new MlKitOcrModule(reactContext),
            new QCloudRealTimeModule(reactContext),
            new SplashScreenModule(reactContext),
            new TencentMapModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list.
        return Collections.emptyList();
    }
}
