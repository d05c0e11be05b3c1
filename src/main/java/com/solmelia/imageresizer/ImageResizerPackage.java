/*
 * Registers the ImageResizer native module for lazy loading: the info provider advertises it by
 * name, and getModule builds a new instance only when React Native asks for that name.
 */
package com.solmelia.imageresizer;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ImageResizerPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name returns null, so the package supplies this single module only.
    if (name.equals("ImageResizer")) {
      return new ImageResizerModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The map key and both names must match the string checked in getModule; the flags mark a
      // bridge module, not a TurboModule, that has constants and is created lazily.
      moduleInfos.put(
          "ImageResizer",
          new ReactModuleInfo(
              "ImageResizer",
              "ImageResizer",
              false, // canOverrideExistingModule
              false, // needsEagerInit
              true, // hasConstants
              false, // isCxxModule
              false  // isTurboModule
      ));
      return moduleInfos;
    };
  }
}
