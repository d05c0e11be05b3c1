/*
 * Runs the haptics, splash screen and map module calls through JsHost, plus the static navigation
 * bar, status bar and map image helpers. Results are checked on the host activity's decor view,
 * shadow system services, dialogs, logs and toasts.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.solmelia.hidebottomna.HideBottomBtn;
import com.solmelia.splashscreen.SplashScreen;
import com.solmelia.tencentmap.TencentMapUtils;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** Haptics, the navigation bar, the splash screen and the Tencent map jobs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private JsHost host;
    private View decor;

    @Before
    public void setUp() {
        host = new JsHost();
        // Haptic feedback and system UI flags are read from this view.
        decor = host.activity.getWindow().getDecorView();
    }

    @Test
    public void playsHaptics() {
        host.call("Haptics", "selection");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(decor).lastHapticFeedbackPerformed());
        Object[][] styles = {{"medium", HapticFeedbackConstants.CONTEXT_CLICK}, {"heavy", HapticFeedbackConstants.LONG_PRESS},
                {"light", HapticFeedbackConstants.VIRTUAL_KEY}, {"other", HapticFeedbackConstants.VIRTUAL_KEY}, {null, HapticFeedbackConstants.VIRTUAL_KEY}};
        for (Object[] style : styles) {
            host.call("Haptics", "impact", style[0]);
            assertEquals(String.valueOf(style[0]), style[1], shadowOf(decor).lastHapticFeedbackPerformed());
        }
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        host.call("Haptics", "vibrateCustom", 120.7, 100);
        // 120.7 ms becomes 120 ms, so the duration is truncated, not rounded.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        host.call("Haptics", "vibrateCustom", 80, 300);
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
        host.call("Haptics", "vibrateCustom", 50, 0);
        // A second argument of 0 starts no vibration, so the last recorded duration stays at 80
        // ms.
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hidesAndShowsTheNavigationBar() {
        HideBottomBtn.goHide(host.activity, "");
        // The flags are checked only after idling, since the change may be posted to the main
        // thread.
        host.idle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // goShow is given no activity, yet it still clears the flags on the host activity.
        HideBottomBtn.goShow(null, "");
        host.idle();
        assertEquals(View.VISIBLE, decor.getSystemUiVisibility());
    }

    @Test
    public void showsAndHidesTheSplashAndColoursTheStatusBar() {
        host.call("RNSplashScreen", "hideSplash");
        // Hiding when nothing is shown creates no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        host.call("RNSplashScreen", "showSplash");
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        View art = splash.findViewById(R.id.splashArt);
        host.idle();
        // The splash art must be laid out with a real size, not just attached.
        assertTrue(art.isShown() && art.getWidth() > 0 && art.getHeight() > 0);
        host.call("RNSplashScreen", "hideSplash");
        assertFalse(splash.isShowing());

        SplashScreen.setStatusBar("#FF0000");
        assertEquals(Color.RED, host.activity.getWindow().getStatusBarColor());
        SplashScreen.setStatusBar();
        // With no argument, the status bar gets the default colour #F1F0F5.
        assertEquals(Color.parseColor("#F1F0F5"), host.activity.getWindow().getStatusBarColor());

        host.call("RNSplashScreen", "showSplash");
        JsHost.HostActivity recreated = Robolectric.buildActivity(JsHost.HostActivity.class).setup().get();
        // After the host moves to a new activity, showSplash must attach its dialog to that
        // activity rather than the first one.
        host.context.onHostResume(recreated);
        host.call("RNSplashScreen", "showSplash");
        assertSame(recreated, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreesToTheMapPrivacyOnceAndShowsTheInitText() {
        TencentMapInitializer.setAgreePrivacy(false);
        ShadowLog.clear();
        host.call("TencentMap", "agreementQMap");
        // Agreeing twice logs only once under tencent-map, so a repeated agreement is ignored.
        host.call("TencentMap", "agreementQMap");
        assertTrue(TencentMapInitializer.getAgreePrivacy());
        assertEquals(1, ShadowLog.getLogsForTag("tencent-map").size());
        // initQMap shows its argument as a toast.
        host.call("TencentMap", "initQMap", "地图已就绪");
        assertEquals("地图已就绪", ShadowToast.getTextOfLatestToast());
    }

    private Bitmap load(int status, byte[] body) throws Exception {
        AtomicReference<Object> loaded = new AtomicReference<>();
        try (LocalHttp server = new LocalHttp(status, body)) {
            // The loader hands null to the callback on failure; mapping it to "none" makes the
            // reference non-null so the wait can end.
            TencentMapUtils.loadImageFromURL(server.url(), bitmap -> loaded.set(bitmap == null ? "none" : bitmap));
            // The callback may arrive later, so the test waits for it instead of reading the
            // result at once.
            host.await(() -> loaded.get() != null);
        }
        // Turns the "none" marker back into null.
        return loaded.get() instanceof Bitmap ? (Bitmap) loaded.get() : null;
    }

    @Test
    public void loadsAndResizesMapImages() throws Exception {
        Bitmap bitmap = load(200, TestImages.png(TestImages.solid(40, 20, Color.BLUE)));
        assertEquals(40, bitmap.getWidth());
        // resizeBitmap gives exactly the requested 10 by 30, ignoring the 2 to 1 aspect of the
        // source.
        Bitmap resized = TencentMapUtils.resizeBitmap(bitmap, 10, 30);
        assertEquals(10, resized.getWidth());
        assertEquals(30, resized.getHeight());
        // An error status and a body that is not an image both end in a null bitmap.
        assertNull(load(404, new byte[0]));
        assertNull(load(200, "no image".getBytes(StandardCharsets.UTF_8)));
    }
}
