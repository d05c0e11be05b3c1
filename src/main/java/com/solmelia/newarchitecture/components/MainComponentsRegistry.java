/*
 * Registers the app's Fabric components into a ComponentFactory through native code. The static
 * block loads fabricjni before any native call, and register builds an instance whose HybridData
 * binds it to its native peer.
 */
package com.solmelia.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

public class MainComponentsRegistry {
  static {
    SoLoader.loadLibrary("fabricjni");
  }

  private final HybridData mHybridData;

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }

  private native HybridData initHybrid(ComponentFactory componentFactory);
}
