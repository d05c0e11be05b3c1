/*
 * Exposes promise-based canvas operations to JavaScript through the React Native bridge, keeping
 * each created canvas view in a map keyed by a caller-chosen string id. createCanvas must run
 * first for an id. The drawing, export, clear and size calls look that id up and reject with
 * CANVAS_NOT_FOUND when it is absent, and destroy drops it from the map. measureText and cropImage
 * instead build a throwaway view that is never stored. Optional keys get defaults through hasKey,
 * while required keys are read directly, so a bad value surfaces as an exception that the bridge
 * method's catch turns into a method-specific rejection code.
 */
package com.solmelia.canvas;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = JGCanvasModule.NAME)
public class JGCanvasModule extends ReactContextBaseJavaModule {
  /**
   * The same constant feeds both the annotation and getName, so the name JavaScript uses is
   * defined in one place.
   */
  public static final String NAME = "JGCanvas";
  /**
   * Live canvases by id; a view is reachable from JavaScript only between createCanvas and destroy
   * for its id.
   */
  private final Map<String, JGCanvasView> mCanvasViews = new HashMap<>();

  public JGCanvasModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Builds and sizes the view before registering it, so an exception during creation leaves the
   * map unchanged and rejects with CREATE_CANVAS_ERROR.
   */
  @ReactMethod
  public void createCanvas(String canvasId, int width, int height, ReadableMap options, Promise promise) {
    try {
      // A missing backgroundColor is passed on as null, leaving its meaning to the view.
      String backgroundColor = options.hasKey("backgroundColor") ? options.getString("backgroundColor") : null;

      JGCanvasView canvasView = new JGCanvasView(getReactApplicationContext());
      canvasView.createCanvas(width, height, backgroundColor);
      // Storing under an id already in use replaces the earlier mapping, and the earlier view is
      // no longer reachable through this module.
      mCanvasViews.put(canvasId, canvasView);

      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("CREATE_CANVAS_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Unlike drawRect and drawCircle, strokeWidth has no default here and is read without a hasKey
   * check, so any exception from reading it becomes DRAW_LINE_ERROR instead of a drawn line.
   */
  @ReactMethod
  public void drawLine(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      // JavaScript numbers arrive as doubles and are narrowed to float for drawing, so very large
      // or very precise values are rounded.
      float x1 = (float) options.getDouble("x1");
      float y1 = (float) options.getDouble("y1");
      float x2 = (float) options.getDouble("x2");
      float y2 = (float) options.getDouble("y2");
      String color = options.hasKey("color") ? options.getString("color") : "#000000";
      float strokeWidth = (float) options.getDouble("strokeWidth");

      canvasView.drawLine(x1, y1, x2, y2, color, strokeWidth);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DRAW_LINE_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void drawRect(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      float x = (float) options.getDouble("x");
      float y = (float) options.getDouble("y");
      float width = (float) options.getDouble("width");
      float height = (float) options.getDouble("height");
      String color = options.hasKey("color") ? options.getString("color") : "#000000";
      // Stroke width defaults to 0 and fill to null; how the view renders that combination is
      // decided by its drawRect.
      float strokeWidth = options.hasKey("strokeWidth") ? (float) options.getDouble("strokeWidth") : 0.0f;
      String fillColor = options.hasKey("fillColor") ? options.getString("fillColor") : null;

      // Parse cornerRadius
      float topLeftRadius = 0.0f;
      float topRightRadius = 0.0f;
      float bottomLeftRadius = 0.0f;
      float bottomRightRadius = 0.0f;

      // For example, cornerRadius 8 gives 8 on every corner, while {topLeft: 4, bottomRight: 2}
      // gives 4, 0, 0, 2 in the order topLeft, topRight, bottomLeft, bottomRight. A value of any
      // other type, such as a string, is ignored and all four stay 0.
      if (options.hasKey("cornerRadius")) {
        if (options.getType("cornerRadius") == ReadableType.Number) {
          // 数字形式：所有角统一圆角
          float radius = (float) options.getDouble("cornerRadius");
          topLeftRadius = radius;
          topRightRadius = radius;
          bottomLeftRadius = radius;
          bottomRightRadius = radius;
        } else if (options.getType("cornerRadius") == ReadableType.Map) {
          // 对象形式：分别设置四个角
          ReadableMap cornerRadiusMap = options.getMap("cornerRadius");
          topLeftRadius = cornerRadiusMap.hasKey("topLeft") ? (float) cornerRadiusMap.getDouble("topLeft") : 0.0f;
          topRightRadius = cornerRadiusMap.hasKey("topRight") ? (float) cornerRadiusMap.getDouble("topRight") : 0.0f;
          bottomLeftRadius = cornerRadiusMap.hasKey("bottomLeft") ? (float) cornerRadiusMap.getDouble("bottomLeft") : 0.0f;
          bottomRightRadius = cornerRadiusMap.hasKey("bottomRight") ? (float) cornerRadiusMap.getDouble("bottomRight") : 0.0f;
        }
      }

      canvasView.drawRect(x, y, width, height, color, strokeWidth,
                         topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius,
                         fillColor);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DRAW_RECT_ERROR", e.getMessage(), e);
    }
  }

  /**
   * text, x, y and fontSize have no defaults; fontFamily defaults to null and fontWeight to the
   * string "normal", which is handed to the view unparsed.
   */
  @ReactMethod
  public void drawText(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String text = options.getString("text");
      float x = (float) options.getDouble("x");
      float y = (float) options.getDouble("y");
      String fontFamily = options.hasKey("fontFamily") ? options.getString("fontFamily") : null;
      float fontSize = (float) options.getDouble("fontSize");
      String fontWeight = options.hasKey("fontWeight") ? options.getString("fontWeight") : "normal";
      String color = options.hasKey("color") ? options.getString("color") : "#000000";

      canvasView.drawText(text, x, y, fontFamily, fontSize, fontWeight, color);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DRAW_TEXT_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Needs no canvas id, so it can be called before any canvas exists; the view it builds is not
   * added to the map.
   */
  @ReactMethod
  public void measureText(String text, ReadableMap options, Promise promise) {
    try {
      // 创建临时的 CanvasView 实例来测量文本
      String fontFamily = options.hasKey("fontFamily") ? options.getString("fontFamily") : null;
      // Font options use the same defaults as drawText, so measuring with the options of a later
      // drawText call resolves to the same family, size and weight values.
      float fontSize = (float) options.getDouble("fontSize");
      String fontWeight = options.hasKey("fontWeight") ? options.getString("fontWeight") : "normal";

      // 复用 CanvasView 的 measureText 逻辑
      JGCanvasView canvasView = new JGCanvasView(getReactApplicationContext());
      // The returned array is read as width at index 0 and height at index 1; both are ints, so
      // the JavaScript result carries whole numbers.
      int[] size = canvasView.measureText(text, fontFamily, fontSize, fontWeight);

      // 返回结果
      WritableMap result = Arguments.createMap();
      result.putInt("width", size[0]);
      result.putInt("height", size[1]);
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("MEASURE_TEXT_ERROR", e.getMessage(), e);
    }
  }

  /**
   * source is passed to the view as a plain string, and the destination box x, y, width, height is
   * required; what sources are accepted is decided in the view's drawImage.
   */
  @ReactMethod
  public void drawImage(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String source = options.getString("source");
      float x = (float) options.getDouble("x");
      float y = (float) options.getDouble("y");
      float width = (float) options.getDouble("width");
      float height = (float) options.getDouble("height");

      canvasView.drawImage(source, x, y, width, height);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DRAW_IMAGE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Defaults match drawRect: black stroke color, stroke width 0 and no fill.
   */
  @ReactMethod
  public void drawCircle(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      float x = (float) options.getDouble("x");
      float y = (float) options.getDouble("y");
      float radius = (float) options.getDouble("radius");
      String color = options.hasKey("color") ? options.getString("color") : "#000000";
      float strokeWidth = options.hasKey("strokeWidth") ? (float) options.getDouble("strokeWidth") : 0.0f;
      String fillColor = options.hasKey("fillColor") ? options.getString("fillColor") : null;

      canvasView.drawCircle(x, y, radius, color, strokeWidth, fillColor);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DRAW_CIRCLE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * canvasId is not looked up in the map; the id string goes to a fresh unregistered view's
   * cropImage, so this call never rejects with CANVAS_NOT_FOUND.
   */
  @ReactMethod
  public void cropImage(String canvasId, ReadableMap options, Promise promise) {
    try {
      float x = (float) options.getDouble("x");
      float y = (float) options.getDouble("y");
      float width = (float) options.getDouble("width");
      float height = (float) options.getDouble("height");
      String format = options.hasKey("format") ? options.getString("format") : "png";
      // Format defaults to "png" and quality to 100, read as an int; toBase64, toFile and
      // saveToAlbum use the same defaults.
      int quality = options.hasKey("quality") ? options.getInt("quality") : 100;

      // 创建临时 CanvasView 实例来执行裁切
      JGCanvasView canvasView = new JGCanvasView(getReactApplicationContext());
      String base64 = canvasView.cropImage(canvasId, x, y, width, height, format, quality);

      // A null string from the view is the failure signal and gives CROP_ERROR, while a thrown
      // exception gives CROP_IMAGE_ERROR, so the two codes separate a reported failure from a
      // thrown one.
      if (base64 != null) {
        promise.resolve(base64);
      } else {
        promise.reject("CROP_ERROR", "Failed to crop image");
      }
    } catch (Exception e) {
      promise.reject("CROP_IMAGE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * The format string goes to the view unchanged; only the label inside the data URI is
   * normalized.
   */
  @ReactMethod
  public void toBase64(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String format = options.hasKey("format") ? options.getString("format") : "png";
      int quality = options.hasKey("quality") ? options.getInt("quality") : 100;

      String base64 = canvasView.toBase64(format, quality);

      // A null payload means the export failed and becomes EXPORT_ERROR, distinct from
      // TO_BASE64_ERROR for thrown exceptions.
      if (base64 != null) {
        WritableMap result = Arguments.createMap();
        result.putString("base64", base64);
        // The MIME label follows the view's encoding: "jpg" and "jpeg" in any case are labeled
        // image/jpeg, any other format, e.g. "webp", image/png. "base64" carries the bare payload
        // and "data" carries the same payload as a data URI.
        result.putString("data", "data:image/" + (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg") ? "jpeg" : "png") + ";base64," + base64);
        promise.resolve(result);
      } else {
        promise.reject("EXPORT_ERROR", "Failed to export canvas");
      }
    } catch (Exception e) {
      promise.reject("TO_BASE64_ERROR", e.getMessage(), e);
    }
  }

  /**
   * path is required and read without a hasKey check.
   */
  @ReactMethod
  public void toFile(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String path = options.getString("path");
      String format = options.hasKey("format") ? options.getString("format") : "png";
      int quality = options.hasKey("quality") ? options.getInt("quality") : 100;

      // The view's return value replaces the requested path, so the result reports whatever path
      // the view returns, and null means failure.
      path = canvasView.toFile(path, format, quality);
      if (path != null) {
        WritableMap result = Arguments.createMap();
        result.putString("path", path);
        promise.resolve(result);
      } else {
        promise.reject("EXPORT_ERROR", "Failed to export canvas");
      }
    } catch (Exception e) {
      promise.reject("TO_FILE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Of the methods here, only clear checks options for null, so it can be called without an
   * options map; with no backgroundColor it passes null and the view decides what that means.
   */
  @ReactMethod
  public void clear(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String backgroundColor = null;
      if (options != null && options.hasKey("backgroundColor")) {
        backgroundColor = options.getString("backgroundColor");
      }

      canvasView.clear(backgroundColor);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("CLEAR_ERROR", e.getMessage(), e);
    }
  }

  /**
   * The entry is removed before the view's destroy runs, so even if destroy throws, the id is
   * already gone and later calls on it reject with CANVAS_NOT_FOUND.
   */
  @ReactMethod
  public void destroy(String canvasId, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.remove(canvasId);
      if (canvasView != null) {
        canvasView.destroy();
      }
      // An unknown or already destroyed id still resolves true, so repeated destroy calls each
      // succeed.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("DESTROY_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Resolves with the bare string the view returns rather than a map as toFile does; null becomes
   * SAVE_ERROR.
   */
  @ReactMethod
  public void saveToAlbum(String canvasId, ReadableMap options, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      String format = options.hasKey("format") ? options.getString("format") : "png";
      int quality = options.hasKey("quality") ? options.getInt("quality") : 100;

      String filePath = canvasView.saveToAlbum(format, quality);
      if (filePath != null) {
        promise.resolve(filePath);
      } else {
        promise.reject("SAVE_ERROR", "Failed to save image to album");
      }
    } catch (Exception e) {
      promise.reject("SAVE_TO_ALBUM_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Width and height are read from the view at call time rather than stored by this module when
   * the canvas was created.
   */
  @ReactMethod
  public void getCanvasSize(String canvasId, Promise promise) {
    try {
      JGCanvasView canvasView = mCanvasViews.get(canvasId);
      if (canvasView == null) {
        promise.reject("CANVAS_NOT_FOUND", "Canvas not found: " + canvasId);
        return;
      }

      WritableMap size = Arguments.createMap();
      size.putInt("width", canvasView.getWidth());
      size.putInt("height", canvasView.getHeight());
      promise.resolve(size);
    } catch (Exception e) {
      promise.reject("GET_SIZE_ERROR", e.getMessage(), e);
    }
  }
}
