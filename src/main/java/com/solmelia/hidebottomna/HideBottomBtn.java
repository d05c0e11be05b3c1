/*
 * Hides or restores an Activity's system navigation bar by setting system UI flags on its window's
 * decor view, always on the UI thread. Both methods take a null activity and then fall back to the
 * activity remembered from the last call in a static weak reference; with neither, they do
 * nothing. The weak reference lets a destroyed activity still be garbage collected. On API 12 to
 * 18 only the navigation bar is hidden, while API 19 and up use sticky immersive mode, and API 28
 * and up also lay content into the short-edge display cutout.
 */
package com.solmelia.hidebottomna;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class HideBottomBtn {
    private static WeakReference<Activity> mActivity;

    public static void goHide(Activity activity, String mode) {
        // A null argument reuses the last remembered activity, which may itself be null if it was
        // collected or never set.
        activity = activity != null ? activity : (mActivity != null ? mActivity.get() : null);
        if (activity == null) {
            return;
        }
        // Each successful call replaces the remembered activity, so later null calls act on the
        // most recent one.
        mActivity = new WeakReference<>(activity);
        final Activity target = activity;
        // System UI flags and window attributes must be changed on the UI thread, so callers on
        // other threads have the work posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    target.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 使用FLAG_IMMERSIVE_STICKY实现全屏模式
                    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                    target.getWindow().getDecorView().setSystemUiVisibility(flags);

                    // Android 9 (API 28) 及以上版本：针对异形屏/刘海屏的处理
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // The attributes object is changed locally and only takes effect once
                        // written back with setAttributes.
                        WindowManager.LayoutParams lp = target.getWindow().getAttributes();
                        // 允许应用内容渲染到短边的刘海屏区域
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        target.getWindow().setAttributes(lp);
                    }
                }
            }
        });
    }

    public static void goShow(Activity activity, String mode) {
        activity = activity != null ? activity : (mActivity != null ? mActivity.get() : null);
        if (activity == null) {
            return;
        }
        mActivity = new WeakReference<>(activity);
        final Activity target = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // View.VISIBLE is 0, so this clears every system UI flag, including the
                    // immersive and layout flags set by goHide, and both bars return.
                    target.getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    target.getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                }
            }
        });
    }
}
