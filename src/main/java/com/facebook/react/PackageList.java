package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.solmelia.AppPackage;
import com.solmelia.canvasview.CanvasPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The package list that React Native's autolinking writes for an app build; here the app's packages
 * are listed by hand.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new CanvasPackage(),
        new AppPackage()
    ));
  }
}
