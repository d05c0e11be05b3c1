/*
 * Exposes a React Native module named "AppSystem" that lets JavaScript open system settings
 * screens, read location and notification state, set a launcher icon badge, install an APK and
 * test the device against a set of environment signals. Each bridge method reports back once,
 * through a Callback or a Promise, and most turn thrown exceptions into a false result, an error
 * string or a rejection instead of letting them escape. System services come from the stored
 * application context. Intents that need a foreground screen use getCurrentActivity(), and the
 * rest start from the application context with FLAG_ACTIVITY_NEW_TASK. The private helpers read
 * launcher and system information, through hidden platform APIs called by reflection where needed,
 * and fall back to a default or null on failure.
 */
package com.solmelia.appsystem;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.solmelia.BuildConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AppSystemModule extends ReactContextBaseJavaModule {
    /**
     * Channel id that the badge notification is posted on from API 26 upward;
     * createNotificationChannel is called with it each time a badge is set.
     */
    private static final String BADGE_CHANNEL_ID = "badge";
    /**
     * Application-level context kept for system services, the package manager, the content
     * resolver, broadcasts and starting activities outside a foreground activity.
     */
    private ReactApplicationContext RNContext;

    public AppSystemModule(ReactApplicationContext reactContext){
        super(reactContext); //required by React Native
        RNContext = reactContext;
    }

    /**
     * Opens the general settings screen; the callback receives false when no activity is in the
     * foreground, true once the screen is started, or the exception message string, so JavaScript
     * must handle both a boolean and a string.
     */
    @ReactMethod
    public void openNetworkSettings(Callback callback) {
       Activity activity = getCurrentActivity();
        if (activity == null) {
            callback.invoke(false);
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
            callback.invoke(true);
        } catch (Exception e) {
             callback.invoke(e.getMessage());
        }
    }

    /**
     * Opens this app's details page in system settings, reporting false, true or an exception
     * message through the callback in the same way as openNetworkSettings.
     */
    @ReactMethod
    public void openSettings(Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            callback.invoke(false);
            return;
        }
        try {
            Intent intent = new Intent();
            String packageName = getReactApplicationContext().getPackageName();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" scheme URI, for example package:com.example.app, tells the details
                // screen which app to show.
                intent.setData(Uri.fromParts("package", packageName, null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
            
            activity.startActivity(intent);
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void checkLocationService(Callback callback) {
        // The application context answers even while no activity is in the foreground.
        LocationManager lm = (LocationManager) RNContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with just network location on reports
        // false.
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        callback.invoke(gpsEnabled);
    }

    @ReactMethod
    public void openSettingLocation() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The result of the settings screen returns to the current activity's onActivityResult
        // under request code 1009; nothing is passed back to JavaScript by this method.
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        int REQUEST_CODE = 1009;
        activity.startActivityForResult(locationSettingsIntent, REQUEST_CODE);
    }

    /**
     * 获取启动Activity组件
     */
    private ComponentName getComponentName() {
        // Resolves the launcher activity through the package's launch intent; the badge methods
        // need both its package and its class name.
        PackageManager manager = RNContext.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(RNContext.getPackageName());
        return intent.getComponent();
    }

    /**
     * 默认的角标广播方案
     * @param badgeCount
     * @param callback
     */
    @ReactMethod
    public void setDefaultBadge(int badgeCount, Callback callback){
        try {

            ComponentName componentName = getComponentName();
            // Builds the badge broadcast with the count and the launcher component, so a receiving
            // launcher can find the icon to mark.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());

            // Only receivers registered for this action are addressed; an empty result means no
            // launcher listens and the callback gets false without sending anything.
            List<ResolveInfo> resolveInfos = RNContext.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (resolveInfos == null) {
                resolveInfos = Collections.emptyList();
            }
            if (resolveInfos.size()==0){
                callback.invoke(false);
            }else {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // Each receiver gets its own copy of the intent, restricted to that receiver's
                    // package by setPackage, so the broadcast reaches only the packages found by
                    // the query.
                    Intent receiverIntent = new Intent(intent);
                    if (resolveInfo != null) {
                        receiverIntent.setPackage(resolveInfo.activityInfo.packageName);
                        RNContext.sendBroadcast(receiverIntent);
                    }
                }
                // True only means at least one broadcast was sent, not that a launcher showed the
                // number; any exception, including one thrown while resolving the launcher
                // component, gives false instead.
                callback.invoke(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }
    }

    /**
     * 华为桌面icon数字的设置方案
     * @param badgeCount
     * @param callback
     */
    @ReactMethod
    public void setHuaWeiBadge(int badgeCount, Callback callback){
        setLauncherProviderBadge("content://com.huawei.android.launcher.settings/badge/", badgeCount, callback);
    }

    /**
     * The badge is set through a content-provider call to the launcher. If the provider is absent,
     * the call throws, and the method reports false.
     */
    private void setLauncherProviderBadge(String providerUri, int badgeCount, Callback callback){
        try {
            Bundle extras = new Bundle();
            ComponentName componentName = getComponentName();
            // The bundle carries the package, the launcher class and the count under the keys that
            // the "change_badge" provider call reads.
            extras.putString("package", RNContext.getPackageName());
            extras.putString("class", componentName.getClassName());
            extras.putInt("badgenumber", badgeCount);
            RNContext.getContentResolver().call(Uri.parse(providerUri), "change_badge", null, extras);
            callback.invoke(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }
    }

    /**
     * 小米桌面icon数字的设置方案
     * @param badgeCount
     * @param callback
     */
    @ReactMethod
    public void setXiaomiBadge(int badgeCount, Callback callback){
        try {
            // The newer path sets the badge as the number on a posted notification; the older path
            // reaches a field and method on the notification object through reflection.
            if (isMIUINew()) {
                Intent intent = new Intent();
                // An empty intent with FLAG_IMMUTABLE, which API 31 and later require for a
                // PendingIntent, gives the notification a content intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(RNContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationManager manager = (NotificationManager) RNContext.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder;
                // From API 26 a notification without a channel is dropped; creating an existing channel changes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel(BADGE_CHANNEL_ID, "Badge", NotificationManager.IMPORTANCE_LOW));
                    builder = new Notification.Builder(RNContext, BADGE_CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(RNContext);
                }
                builder.setSmallIcon(android.R.drawable.ic_notification_overlay).setContentTitle("").setContentText("").setContentIntent(pendingIntent).setNumber(badgeCount);
                Notification notification = builder.build();
                // The notification is always posted under id 0, so each new count replaces the
                // previous badge notification instead of adding one.
                manager.notify(0, notification);
            } else {
                Notification notification = new Notification.Builder(RNContext).setContentTitle("").setContentText("").build();
                // Looks up a declared field and method by name at run time; where they are absent
                // NoSuchFieldException or NoSuchMethodException is thrown and the callback gets
                // false.
                Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = extraNotificationField.get(notification);
                Method setMessageCount = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                setMessageCount.invoke(extraNotification, badgeCount);
            }
            callback.invoke(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }
    }

    /**
     * 荣耀桌面icon数字的设置方案
     * @param badgeCount
     * @param callback
     */
    @ReactMethod
    public void setHonorBadge(int badgeCount, Callback callback){
        // Same provider call as Huawei's, on the Honor launcher's authority.
        setLauncherProviderBadge("content://com.hihonor.android.launcher.settings/badge/", badgeCount, callback);
    }

    @ReactMethod
    public void getBuildTime(Callback callback){
        // BUILD_TIME is a build-time constant from the generated BuildConfig and is passed to the
        // callback unchanged.
        String buildTime = BuildConfig.BUILD_TIME;
        callback.invoke(buildTime);
    }

    /**
     * Fetched lazily on the first getNotifications call and reused afterwards.
     */
    private NotificationManager notificationManager;

    @ReactMethod
    public void getNotifications(Promise promise) {
        // getActiveNotifications exists only from API 23, so older devices get a rejection with
        // code "API_NOT_AVAILABLE".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.reject(
                    "API_NOT_AVAILABLE",
                    "This feature is only available on Android 6.0 (API level 23) and above."
            );
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) RNContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Returns only the notifications this app has posted that are still showing; an empty
        // array resolves to an empty JavaScript list.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        WritableArray notificationsArray = Arguments.createArray();
        for (StatusBarNotification notification : notifications) {
            WritableMap notificationMap = Arguments.createMap();
            notificationMap.putInt("id", notification.getId());
            notificationMap.putString("packageName", notification.getPackageName());
            // The post time in epoch milliseconds goes as a double because bridge maps have no
            // long type; millisecond timestamps stay far below 2^53, so no precision is lost.
            notificationMap.putDouble("postTime", notification.getPostTime());

            Notification rawNotification = notification.getNotification();
            // Title and text are absent when the raw notification is null, and are null in the map
            // when the extras lack those keys, because Objects.toString falls back to its null
            // default.
            if (rawNotification != null) {
                // Read as CharSequence, since styled text is not a String.
                notificationMap.putString("title", Objects.toString(rawNotification.extras.getCharSequence(Notification.EXTRA_TITLE), null));
                notificationMap.putString("text", Objects.toString(rawNotification.extras.getCharSequence(Notification.EXTRA_TEXT), null));
            }

            notificationsArray.pushMap(notificationMap);
        }
        promise.resolve(notificationsArray);
    }

    @ReactMethod
    public void installApk(String path, Promise promise) {
        Intent install = new Intent();
        // The activity starts from the application context rather than an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        
        File apkFile = new File(path);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".fileprovider", for example
                // com.example.app.fileprovider, and has to match a FileProvider declared in the
                // manifest whose paths cover the file; otherwise getUriForFile throws and the
                // promise is rejected.
                String providerAuthority = RNContext.getPackageName() + ".fileprovider";
                uri = FileProvider.getUriForFile(RNContext, providerAuthority, apkFile);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            RNContext.startActivity(install);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    // 获取用户当前地理位置
    @ReactMethod
    public void getCurrentLocation(Promise promise) {
        try {
            LocationManager locationManager = (LocationManager) RNContext.getSystemService(Context.LOCATION_SERVICE);
            
            // 检查位置权限
            if (ActivityCompat.checkSelfPermission(RNContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(RNContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                WritableMap errorMap = Arguments.createMap();
                errorMap.putString("msg", "LOCATION_PERMISSION");
                promise.resolve(errorMap);
                return;
            }
            
            // 获取最后已知的位置，GPS 没有时再取网络定位
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            
            if (location != null) {
                WritableMap locationMap = Arguments.createMap();
                locationMap.putDouble("latitude", location.getLatitude());
                locationMap.putDouble("longitude", location.getLongitude());
                locationMap.putString("msg", "");
                promise.resolve(locationMap);
            } else {
                WritableMap errorMap = Arguments.createMap();
                errorMap.putString("msg", "LOCATION_UNAVAILABLE");
                promise.resolve(errorMap);
            }
        } catch (Exception e) {
            WritableMap errorMap = Arguments.createMap();
            errorMap.putString("msg", "LOCATION_ERROR");
            promise.resolve(errorMap);
        }
    }

    /**
     * Returns the launch activity's class name, or null when the package has no launch intent.
     */
    private String getLauncherClassName(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            return launchIntent.getComponent().getClassName();
        }
        return null;
    }



       /**
        * Reads the version property and expects a "V" followed by an integer; "V13" gives 13,
        * which is at least 12, so true, while an empty value, a value without a leading "V" or a
        * suffix that does not parse as an integer gives false.
        */
       private boolean isMIUINew() {
       String version = getSystemProperty("ro.miui.ui.version.name", "");
       if (version.startsWith("V")) {
           try {
               int versionCode = Integer.parseInt(version.substring(1));
               return versionCode >= 12; // MIUI 12.0开始支持
           } catch (NumberFormatException e) {
               return false;
           }
       }
       return false;
    }

    // ============================================================
    // 卓易通检测 — 五维综合判断
    // ============================================================
    @ReactMethod
    public void isZhuoyitong(Promise promise) {
        // Runs five checks in order and resolves true at the first one that matches, false when
        // none match, and rejects with "ZYT_CHECK_ERROR" only if an exception escapes the inner
        // handlers.
        try {
            Context ctx = getReactApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            // Build.BRAND and Build.MANUFACTURER are lowercased so that the substring tests below
            // ignore case.
            String brand = Build.BRAND.toLowerCase();
            String manufacturer = Build.MANUFACTURER.toLowerCase();

            // Step 1: 不是华为设备 → 直接返回 false
            boolean isHuawei = brand.contains("huawei") || manufacturer.contains("huawei");
            // Devices whose brand and manufacturer both lack the first marker resolve false at
            // once, so none of the later checks run on them.
            if (!isHuawei) {
                promise.resolve(false);
                return;
            }

            // Step 2: JoyRun 特征检测
            String realBrand = getSystemProperty("ro.product.brand", "");
            String realManuf = getSystemProperty("ro.product.manufacturer", "");
            if (realBrand.toLowerCase().contains("joyrun") ||
                realManuf.toLowerCase().contains("joyrun")) {
                promise.resolve(true);
                return;
            }

            // Step 3: 卓易通相关包检测
            String[] appStorePkgs = {
                "com.zhuoyi.appstore.lite",
                "com.zhuoyi.appstore",
                "com.zhuoyi",
                "com.huawei.adhm",
                "com.huawei.zhuoyitong"
            };
            for (String pkg : appStorePkgs) {
                try {
                    // getPackageInfo throws NameNotFoundException when a package is not installed,
                    // so one installed name from the list is enough to resolve true; those not
                    // found are skipped.
                    pm.getPackageInfo(pkg, 0);
                    promise.resolve(true);
                    return;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }

            // Step 4: 容器环境 + 鸿蒙/卓易通特征
            String processName = getCurrentProcessName(ctx);
            if (processName != null) {
                String pn = processName.toLowerCase();
                if (pn.contains("lxc") || pn.contains("isulad") || pn.contains("joyrun")) {
                    promise.resolve(true);
                    return;
                }
            }
            String harmonyVer = getSystemProperty("ro.harmony.version", "");
            String osName = getSystemProperty("ro.build.os.name", "");
            // A non-empty version property or an OS name containing "harmony" counts as the
            // platform marker, but that alone resolves nothing; the container file check has to
            // match as well.
            boolean hasHarmony = !harmonyVer.isEmpty() || osName.toLowerCase().contains("harmony");
            if (hasHarmony && isRunningInContainer()) {
                promise.resolve(true);
                return;
            }

            // Step 5: 系统特征检测
            if (hasSystemFeature("com.huawei.zhuoyitong") ||
                hasSystemFeature("com.huawei.joyrun") ||
                hasSystemFeature("com.zhuoyi")) {
                promise.resolve(true);
                return;
            }

            // 以上检测均未命中 → 非卓易通
            promise.resolve(false);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("ZYT_CHECK_ERROR", e.getMessage());
        }
    }

    /**
     * True when either path exists; File.exists returns false when a path cannot be accessed, and
     * any exception also gives false.
     */
    private boolean isRunningInContainer() {
        try {
            File lxc = new File("/system/bin/lxc-checkpoint");
            File isulad = new File("/var/lib/isulad");
            return lxc.exists() || isulad.exists();
        } catch (Exception e) {
            return false;
        }
    }

    private String getCurrentProcessName(Context ctx) {
        try {
            // API 28 added a public call for the process name; earlier versions call the static
            // currentProcessName method of the hidden ActivityThread class by reflection, and any
            // failure returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            } else {
                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method m = cls.getMethod("currentProcessName");
                return (String) m.invoke(null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the hidden static SystemProperties.get(key, def) by reflection; when the class or
     * method cannot be reached the default is returned, so callers passing "" always get a string
     * back.
     */
    private String getSystemProperty(String key, String def) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method m = cls.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Reports false instead of throwing when the package manager query fails.
     */
    private boolean hasSystemFeature(String feature) {
        try {
            PackageManager pm = getReactApplicationContext().getPackageManager();
            return pm.hasSystemFeature(feature);
        } catch (Exception e) {
            return false;
        }
    }

    // ============================================================
    // 打开系统通知设置页
    // 优先 APP_NOTIFICATION_SETTINGS → APPLICATION_DETAILS_SETTINGS → SETTINGS
    // ============================================================
    @ReactMethod
    public void openNotificationSettings(Promise promise) {
        // Tries up to three screens in order, from the app notification page to the app details
        // page to the settings home page; the first one that starts resolves true, and the promise
        // is rejected only when none can be started.
        Context context = getReactApplicationContext();
        String packageName = context.getPackageName();

        // Method 1: 直接跳转到 App 通知设置页 (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            // Besides the standard package extra, the package and uid are also sent under the
            // "app_package" and "app_uid" keys for settings screens that read those keys instead.
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (tryStartActivity(context, intent)) {
                promise.resolve(true);
                return;
            }
        }

        // Method 2: 打开 App 详情设置页 (通用)
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tryStartActivity(context, intent)) {
            promise.resolve(true);
            return;
        }

        // Method 3: 打开系统设置首页 (最宽泛 fallback)
        intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tryStartActivity(context, intent)) {
            promise.resolve(true);
            return;
        }

        promise.reject("OPEN_SETTINGS_UNAVAILABLE", "当前设备不支持打开系统设置页");
    }

    /**
     * Checking resolveActivity first means an intent with no handler returns false rather than
     * throwing ActivityNotFoundException; any other exception thrown while starting is swallowed
     * and also returns false.
     */
    private boolean tryStartActivity(Context context, Intent intent) {
        try {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // ============================================================
    // 获取通知渠道 ID 列表 (Android 8.0+)
    // ============================================================
    @ReactMethod
    public void getNotificationChannelIds(Promise promise) {
        // Resolves an array of maps with each channel's id, name and settings, not a bare list of
        // ids; devices below API 26 have no channels and get an empty array.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Android 8.0 以下不存在 Notification Channel
                promise.resolve(Arguments.createArray());
                return;
            }

            NotificationManager manager = (NotificationManager) RNContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = manager.getNotificationChannels();

            WritableArray result = Arguments.createArray();
            for (NotificationChannel channel : channels) {
                WritableMap item = Arguments.createMap();
                item.putString("id", channel.getId());
                // A channel with a null name is reported with an empty string.
                item.putString("name", channel.getName() != null ? channel.getName().toString() : "");
                item.putInt("importance", channel.getImportance());
                item.putBoolean("hasSound", channel.getSound() != null);
                item.putBoolean("shouldVibrate", channel.shouldVibrate());
                // Heads-up support needs importance HIGH or above, plus bubble permission from API
                // 29; a HIGH channel with canBubble false gives true on API 28 and false on API
                // 29.
                item.putBoolean("supportsHeadsUp", channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || channel.canBubble()));
                // Android 10+ 支持悬浮通知的 API
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    item.putBoolean("canBubble", channel.canBubble());
                } else {
                    item.putBoolean("canBubble", false);
                }
                // 锁屏可见性
                int lockscreenVisibility = channel.getLockscreenVisibility();
                String visibilityDesc;
                // The three platform visibility constants map to their names, and any other value,
                // such as the channel default NotificationManager.VISIBILITY_NO_OVERRIDE, is
                // reported as "NO_OVERRIDE".
                switch (lockscreenVisibility) {
                    case Notification.VISIBILITY_PUBLIC:
                        visibilityDesc = "PUBLIC";
                        break;
                    case Notification.VISIBILITY_PRIVATE:
                        visibilityDesc = "PRIVATE";
                        break;
                    case Notification.VISIBILITY_SECRET:
                        visibilityDesc = "SECRET";
                        break;
                    default:
                        visibilityDesc = "NO_OVERRIDE";
                        break;
                }
                item.putString("lockscreenVisibilityDesc", visibilityDesc);
                item.putBoolean("canShowBadge", channel.canShowBadge());
                item.putBoolean("canBypassDnd", channel.canBypassDnd());
                result.pushMap(item);
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("GET_CHANNEL_ERROR", e.getMessage());
        }
    }

    // ============================================================
    // 打开特定通知渠道设置页 (Android 8.0+)
    // 直接跳转到 ACTION_CHANNEL_NOTIFICATION_SETTINGS
    // ============================================================
    @ReactMethod
    public void openNotificationChannelSettings(String channelId, Promise promise) {
        // Opens the settings page of one channel; a null or empty id, a device below API 26 or a
        // screen that cannot be started all lead to a rejection with
        // "OPEN_CHANNEL_SETTINGS_UNAVAILABLE".
        Context context = getReactApplicationContext();
        String packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null && !channelId.isEmpty()) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (tryStartActivity(context, intent)) {
                promise.resolve(true);
                return;
            }
        }

        promise.reject("OPEN_CHANNEL_SETTINGS_UNAVAILABLE", "当前设备不支持打开通知渠道设置页");
    }

    @Override
    public String getName(){
        // JavaScript reaches this module as NativeModules.AppSystem, so changing this string
        // breaks every caller.
        return "AppSystem";
    }
}
