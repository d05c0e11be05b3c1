/*
 * Exercises the AppSystem module through JsHost calls, with Robolectric shadows controlling what
 * the device offers. The shadow package manager decides which settings screens, receivers and
 * packages exist, and the shadow application records started activities and broadcasts. Each test
 * adds one capability at a time and checks that the module's answer changes from failure or
 * fallback to success.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSystemTest {
    private JsHost host;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        host = new JsHost();
        // Registering activities, receivers and packages on this shadow is what makes intents
        // resolve in later calls.
        packages = shadowOf(host.app.getPackageManager());
    }

    /**
     * A reply exposes value() for a result and code() for an error code.
     */
    private JsHost.Reply sys(String method, Object... args) {
        return host.call("AppSystem", method, args);
    }

    private Intent started() {
        // Pops the next started activity, or null when none was started, so each check consumes
        // one launch.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** A settings screen that answers the action, as a phone has. */
    private void settingsScreen(String action, String scheme) {
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + action);
        packages.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents only resolve to activities whose filter has the default category, so
        // without it the screen would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A scheme is needed for intents that carry a package: URI, as the app details screen
        // does.
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void opensSettingsPages() {
        // These two start their intents without any registered screen, unlike the notification
        // pages further down.
        assertEquals(true, sys("openNetworkSettings").value());
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        assertEquals(true, sys("openSettings").value());
        assertEquals("package:com.solmelia", started().getDataString());
        sys("openSettingLocation");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        settingsScreen(Settings.ACTION_APP_NOTIFICATION_SETTINGS, null);
        assertEquals(true, sys("openNotificationSettings").value());
        assertEquals("com.solmelia", started().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        settingsScreen(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, null);
        assertEquals(true, sys("openNotificationChannelSettings", "news").value());
        assertEquals("news", started().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // An empty channel id is refused with an error code instead of opening a page.
        assertEquals("OPEN_CHANNEL_SETTINGS_UNAVAILABLE", sys("openNotificationChannelSettings", "").code());

        // With the host activity destroyed nothing can be started, yet the location check still
        // answers because it needs no activity.
        host.context.onHostDestroy();
        sys("openSettingLocation");
        assertNull(started());
        assertEquals(true, sys("checkLocationService").value());
    }

    @Test
    public void notificationSettingsFallBackStepByStep() {
        // With no settings screen registered at all, every fallback fails and an error code comes
        // back.
        assertEquals("OPEN_SETTINGS_UNAVAILABLE", sys("openNotificationSettings").code());
        settingsScreen(Settings.ACTION_SETTINGS, null);
        assertEquals(true, sys("openNotificationSettings").value());
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        // Once the app details screen exists, it is chosen over the general settings page.
        settingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        sys("openNotificationSettings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void readsTheLocation() {
        assertEquals(true, sys("checkLocationService").value());
        // Without the fine location permission, the reply is a map whose msg names the missing
        // permission.
        assertEquals("LOCATION_PERMISSION", ((ReadableMap) sys("getCurrentLocation").value()).getString("msg"));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission alone is not enough: with no known location fix, the msg reports the location
        // unavailable.
        assertEquals("LOCATION_UNAVAILABLE", ((ReadableMap) sys("getCurrentLocation").value()).getString("msg"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ReadableMap location = (ReadableMap) sys("getCurrentLocation").value();
        assertEquals(31.2, location.getDouble("latitude"), 1e-6);
        // An empty msg marks success.
        assertEquals("", location.getString("msg"));
    }

    @Test
    public void setsLauncherBadges() {
        // Answers false until some receiver handles the badge broadcast.
        assertEquals(false, sys("setDefaultBadge", 3).value());
        ComponentName receiver = new ComponentName("com.launcher", "com.launcher.BadgeReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        assertEquals(true, sys("setDefaultBadge", 3).value());
        // The broadcast is addressed to the receiver's package, with the count in badge_count.
        Intent broadcast = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("com.launcher", broadcast.getPackage());
        assertEquals(3, broadcast.getIntExtra("badge_count", 0));

        // The provider is registered under the authority the module calls, and BadgeProvider.last
        // then holds the extras it was handed.
        Robolectric.setupContentProvider(BadgeProvider.class, "com.huawei.android.launcher.settings");
        assertEquals(true, sys("setHuaWeiBadge", 4).value());
        assertEquals(4, BadgeProvider.last.getInt("badgenumber"));
        Robolectric.setupContentProvider(BadgeProvider.class, "com.hihonor.android.launcher.settings");
        assertEquals(true, sys("setHonorBadge", 5).value());
        // This variant also names the launcher activity class.
        assertEquals("com.solmelia.MainActivity", BadgeProvider.last.getString("class"));
        assertEquals(5, BadgeProvider.last.getInt("badgenumber"));

        // Answers false until the system property that this method checks is set.
        assertEquals(false, sys("setXiaomiBadge", 6).value());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        assertEquals(true, sys("setXiaomiBadge", 6).value());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count travels as the number field of notification 0; a channel id is expected
        // because channels are required from Android 8.
        assertEquals(6, shadowOf(notifications).getNotification(0).number);
        assertNotNull(shadowOf(notifications).getNotification(0).getChannelId());
    }

    @Test
    public void answersTheBuildTime() {
        String time = (String) sys("getBuildTime").value();
        assertEquals(BuildConfig.BUILD_TIME, time);
        // The build time is a year-month-day hour:minute text taken from BuildConfig.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void listsNotificationsAndChannels() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH));
        manager.notify(7, new Notification.Builder(host.app, "news").setContentTitle("Title").setContentText("Body")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Each posted notification is reported as a map holding its id and title.
        ReadableMap posted = ((ReadableArray) sys("getNotifications").value()).getMap(0);
        assertEquals(7, posted.getInt("id"));
        assertEquals("Title", posted.getString("title"));
        // Channels are reported as maps with id and importance, not as bare ids.
        ReadableMap channel = ((ReadableArray) sys("getNotificationChannelIds").value()).getMap(0);
        assertEquals("news", channel.getString("id"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getInt("importance"));
    }

    @Test
    public void installsAnApkThroughTheFileProvider() {
        // The file is never written; only its path is turned into a URI.
        File apk = new File(host.app.getFilesDir(), "update.apk");
        assertEquals(true, sys("installApk", apk.getPath()).value());
        Intent install = started();
        // The URI uses the fileprovider authority with a files root that matches the app's files
        // directory.
        assertEquals("content://com.solmelia.fileprovider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void detectsZhuoyitongStepByStep() {
        // Both conditions must hold. Setting Build.BRAND alone still gives false, and the answer
        // becomes true only once the store package is installed as well.
        assertEquals(false, sys("isZhuoyitong").value());
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        assertEquals(false, sys("isZhuoyitong").value());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.zhuoyi.appstore";
        packages.installPackage(store);
        assertEquals(true, sys("isZhuoyitong").value());
    }

    /** A launcher's badge provider: it keeps what the last call handed it. */
    public static class BadgeProvider extends ContentProvider {
        /**
         * Static so the test can read it from outside the instance Robolectric creates; each call
         * overwrites it.
         */
        static Bundle last;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Fails the test if the module calls the provider with any other method name.
            assertEquals("change_badge", method);
            last = extras;
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
