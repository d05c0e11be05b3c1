/*
 * Checks that the app boots as configured. Robolectric creates MainApplication, and the host lists
 * the core package first. Every expected module and the canvas view manager resolve by name, and
 * the launcher intent opens MainActivity.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.shell.MainReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startedAppGivesEveryModuleAndViewManagerThroughItsHost() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        JsHost host = new JsHost();
        assertTrue(host.packages.get(0) instanceof MainReactPackage);
        // These are the names each module reports, not its class name, hence RNSplashScreen and
        // Ocr. CanvasView is reached both as a module and as a view manager.
        for (String name : new String[]{"AppSystem", "Haptics", "ImageCodeScanner", "JGCanvas", "Ocr", "QCloudRealTime", "RNSplashScreen", "TencentMap", "CanvasView"}) {
            assertEquals(name, host.module(name).getName());
        }
        assertNotNull(host.viewManager("CanvasView"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }
}
