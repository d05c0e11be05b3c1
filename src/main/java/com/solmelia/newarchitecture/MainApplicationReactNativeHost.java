/*
 * Configures the React Native host for the app's new architecture. Packages come from the
 * autolinked PackageList, TurboModules are built through the
 * MainApplicationTurboModuleManagerDelegate Builder, and a JSI module package supplies a Fabric
 * UIManager. When that UIManager provider is requested, a ComponentFactory is filled with core
 * components and then the app's own components. The factory is then combined with the view
 * managers that the instance manager creates for the current context. The JS entry module is
 * index, and developer support is switched off.
 */
package com.solmelia.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.solmelia.newarchitecture.components.MainComponentsRegistry;
import com.solmelia.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // PackageList gathers the autolinked packages for this host, so packages registered by hand
    // would have to be appended to this returned list.
    return new PackageList(this).getPackages();
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    // Returns a list holding one spec, so the UIManager is the only JSI module this host
    // registers.
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
          final ReactApplicationContext reactApplicationContext,
          final JavaScriptContextHolder jsContext) {
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(
            new JSIModuleSpec() {
              @Override
              public JSIModuleType getJSIModuleType() {
                return JSIModuleType.UIManager;
              }

              @Override
              public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                // Core and app registries must both register into this same factory before it is
                // passed to the provider, or their components are missing from Fabric.
                final ComponentFactory componentFactory = new ComponentFactory();
                CoreComponentsRegistry.register(componentFactory);
                MainComponentsRegistry.register(componentFactory);
                // View managers come from the host's instance manager for this context and are
                // wrapped in a registry, so the packages' view managers are reachable from Fabric.
                ReactInstanceManager reactInstanceManager = getReactInstanceManager();
                ViewManagerRegistry viewManagerRegistry =
                    new ViewManagerRegistry(
                        reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

                return new FabricJSIModuleProvider(
                    reactApplicationContext,
                    componentFactory,
                    ReactNativeConfig.DEFAULT_CONFIG,
                    viewManagerRegistry);
              }
            });

        return specs;
      }
    };
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Always false, so the instance runs the bundled JS rather than connecting to a development
    // server.
    return false;
  }
}
