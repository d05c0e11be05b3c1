package com.solmelia.haptics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = HapticsModule.NAME)
public class HapticsModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Haptics";

  private final ReactApplicationContext reactContext;

  public HapticsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Trigger a light selection haptic feedback
   */
  @ReactMethod
  public void selection() {
    // Returns silently when no activity is in the foreground, because the feedback is played
    // through the decor view of the current window.
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.getWindow().getDecorView().performHapticFeedback(
        HapticFeedbackConstants.CLOCK_TICK
      );
    }
  }

  /**
   * Trigger impact haptic feedback
   * @param style Impact style: "light", "medium", "heavy"
   */
  @ReactMethod
  public void impact(String style) {
    Activity activity = getCurrentActivity();
    if (activity == null) return;

    int hapticFeedbackConstant;
    // A missing or unrecognized style falls through to the light feedback instead of failing.
    switch (style == null ? "light" : style) {
      case "medium":
        hapticFeedbackConstant = HapticFeedbackConstants.CONTEXT_CLICK;
        break;
      case "heavy":
        hapticFeedbackConstant = HapticFeedbackConstants.LONG_PRESS;
        break;
      case "light":
      default:
        hapticFeedbackConstant = HapticFeedbackConstants.VIRTUAL_KEY;
        break;
    }

    activity.getWindow().getDecorView().performHapticFeedback(hapticFeedbackConstant);
  }

  /**
   * Vibrate with custom duration and intensity
   * @param duration Duration in milliseconds
   * @param amplitude Intensity
   */
  @ReactMethod
  public void vibrateCustom(double duration, int amplitude) {
    Vibrator vibrator = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null) return;

    // On API 26 and up, createOneShot takes only a positive duration and an amplitude of 1 to 255
    // or VibrationEffect.DEFAULT_AMPLITUDE (-1), so a zero duration or amplitude plays nothing and
    // other amplitudes are clamped to 1..255.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Numbers arrive from JS as double, and the cast truncates, so 12.9 becomes a 12 ms
      // vibration.
      if ((long) duration <= 0 || amplitude == 0) return;
      vibrator.vibrate(VibrationEffect.createOneShot((long) duration,
          amplitude == VibrationEffect.DEFAULT_AMPLITUDE ? amplitude : Math.max(1, Math.min(amplitude, 255))));
    } else {
      // Devices below API 26 have no amplitude control, so amplitude is dropped here.
      vibrator.vibrate((long) duration);
    }
  }
}
