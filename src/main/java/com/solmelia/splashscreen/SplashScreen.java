/*
 * Shows and hides a full-screen, non-cancelable dialog that displays the launch screen layout over
 * an activity. show keeps the activity in a weak reference so that the no-argument show, hide
 * without an activity, and setStatusBar can reach it later. The dialog itself sits in one static
 * field shared by all calls. show and hide post their work to the activity's UI thread, so callers
 * on other threads can use them. On Android P and later the dialog also extends into the display
 * cutout, and two spacer views are sized to the window's stable insets.
 */
package com.solmelia.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solmelia.R;

import java.lang.ref.WeakReference;

public class SplashScreen {
    /**
     * Shared by show and hide; hide clears it, so the next show after a hide builds a fresh
     * dialog.
     */
    private static Dialog mSplashDialog;
    /**
     * Weak, so the activity can still be collected; get() may return null, and each reader checks
     * for that.
     */
    private static WeakReference<Activity> mActivity;

    /**
     * 显示启动屏幕
     */

    public static void show(Activity activity) {
        if (activity == null) {return;}
        // Recorded before the UI-thread post, so later calls without an activity target this one
        // even if the posted work has not run yet.
        mActivity = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!activity.isFinishing()) {
                    if (mSplashDialog == null || mSplashDialog.getOwnerActivity() != activity) {
                        // One static dialog is reused across calls on the same activity. A new
                        // activity, for example after a recreation, gets a dialog of its own.
                        mSplashDialog = new Dialog(activity, R.style.SplashScreen_Fullscreen);
                        mSplashDialog.setOwnerActivity(activity);
                    }
                    // The content view, the non-cancelable flag and the window setup are applied
                    // again on every call, even when the dialog is reused.
                    mSplashDialog.setContentView(R.layout.launch_screen);
                    mSplashDialog.setCancelable(false);
                    setActivityAndroidP(mSplashDialog);
                    // Repeated show calls on a visible dialog leave it as it is instead of showing
                    // it twice.
                    if (!mSplashDialog.isShowing()) {
                        mSplashDialog.show();
                    }
                }
            }
        });
    }

    /**
     * 显示启动屏幕
     */
    public static void show() {
        if (mActivity != null) {
            show(mActivity.get());
        }
    }

    /**
     * 隐藏启动屏幕
     */
    public static void hide(Activity activity) {
        // A null argument falls back to the activity last passed to show.
        final Activity targetActivity = activity != null ? activity : (mActivity != null ? mActivity.get() : null);
        if (targetActivity == null) {
            return;
        }

        targetActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    boolean destroyed = false;
                    // 使用兼容方案处理isDestroyed()的API级别问题
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        destroyed = targetActivity.isDestroyed();
                    }
                    // Dismiss runs only while the activity is still alive. In both cases the
                    // reference is dropped below, so a later show starts over.
                    if (!targetActivity.isFinishing() && !destroyed) {
                        mSplashDialog.dismiss();
                    }
                    mSplashDialog = null;
                }
            }
        });
    }


    public static void setStatusBar(String color) {
        Activity activity = mActivity == null ? null : mActivity.get();
        if (activity == null) return;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as a
        // missing '#'.
        window.setStatusBarColor(Color.parseColor(color));
    }

    public static void setStatusBar() {
        setStatusBar("#F1F0F5");
    }

    private static void setActivityAndroidP(Dialog dialog) {
        // 注意：是dialog.getWindow() 不是 activity的window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the dialog's own window is changed here, so the activity's layout is not
            // affected.
            if(dialog == null || dialog.getWindow() == null){
                return;
            }
            setSafeArea(dialog);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // SHORT_EDGES lets the dialog draw into the cutout along the short edges, in both
            // portrait and landscape.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialog.getWindow().setAttributes(lp);
        }
    }

    private static void setSafeArea(Dialog dialog) {
        View decorView = dialog.getWindow().getDecorView();
        // Runs on each inset dispatch, so the spacer heights follow inset changes. For example, a
        // stable top inset of 80 px gives topSafeArea a height of 80.
        decorView.setOnApplyWindowInsetsListener((v, insets) -> {
            int topInset = insets.getStableInsetTop();
            int bottomInset = insets.getStableInsetBottom();

            View topSafeArea = dialog.findViewById(R.id.topSafeArea);
            ConstraintLayout.LayoutParams topParams = (ConstraintLayout.LayoutParams) topSafeArea.getLayoutParams();
            topParams.height = topInset;
            topSafeArea.setLayoutParams(topParams);

            View bottomSafeArea = dialog.findViewById(R.id.bottomSafeArea);
            ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) bottomSafeArea.getLayoutParams();
            bottomParams.height = bottomInset;
            bottomSafeArea.setLayoutParams(bottomParams);
            return insets;
        });
        // Requests a dispatch now, so the listener sizes the spacers for the current window.
        decorView.requestApplyInsets();
    }
}
