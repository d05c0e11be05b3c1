/*
 * React Native module registered as "TencentMap". initQMap shows its string argument as a short
 * toast. agreementQMap sets the Tencent map SDK's privacy-agreement flag to true and logs only
 * when the flag changes.
 */
package com.solmelia.tencentmap;

import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;

public class TencentMapModule extends ReactContextBaseJavaModule {
  private ReactApplicationContext RNContext;

  public TencentMapModule(ReactApplicationContext reactContext) {
    super(reactContext);
    RNContext = reactContext;
  }

  @Override
  public String getName() {
    return "TencentMap";
  }

  @ReactMethod
  public void initQMap(String toast) {
    // The toast is posted to the UI thread because bridge methods are invoked from a background
    // thread.
    UiThreadUtil.runOnUiThread(() -> Toast.makeText(RNContext, toast, Toast.LENGTH_SHORT).show());
  }

  @ReactMethod
  public void agreementQMap() {
    // Checking the flag first makes repeated calls no-ops, so the log line appears only when the
    // flag actually changes.
    if (!TencentMapInitializer.getAgreePrivacy()) {
      Log.d("tencent-map", "同意隐私协议");
      TencentMapInitializer.setAgreePrivacy(true);
    }
  }

}
