/*
 * Registers the canvas bridge with React Native. The runtime gets one CanvasViewManager as a
 * native module and a separate CanvasViewManager instance as the view manager.
 */
package com.solmelia.canvasview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CanvasPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // 注册此包中的所有原生模块
        return Arrays.<NativeModule>asList(
            new CanvasViewManager(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // 注册自定义视图管理器
        List<ViewManager> viewManagers = new ArrayList<>();
        // Both instances read the display density from the same context, so their dp-to-pixel
        // scaling matches.
        viewManagers.add(new CanvasViewManager(reactContext));
        return viewManagers;
    }
}
