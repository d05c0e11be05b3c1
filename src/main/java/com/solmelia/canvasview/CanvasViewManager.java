/*
 * Bridges JavaScript to CanvasView. Drawing and style calls arrive as view commands, mapped from
 * names to ids and dispatched in receiveCommand. Measuring, image drawing, pixel access and export
 * are bridge methods that queue work with addUIBlock, resolve the view by tag, and call back with
 * "YES" or "NO". Lengths and positions are multiplied by the display density read once in the
 * constructor, so the view works in device pixels. Angles, scale factors and colors pass through
 * unchanged, and returned sizes stay in pixels.
 */
package com.solmelia.canvasview;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.solmelia.tencentmap.TencentMapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ReactModule(name = CanvasViewManager.REACT_CLASS)
public class CanvasViewManager extends SimpleViewManager<CanvasView> {
    /**
     * Serves as both the view name and the native-module name, so JavaScript reaches the commands
     * and the bridge methods under one name.
     */
    public static final String REACT_CLASS = "CanvasView";
    
    // Command IDs
    private static final int COMMAND_BEGIN_PATH = 1;
    /**
     * The ids must stay distinct because receiveCommand switches on them, and getCommandsMap
     * publishes these same values by name.
     */
    private static final int COMMAND_CLOSE_PATH = 2;
    private static final int COMMAND_MOVE_TO = 3;
    private static final int COMMAND_LINE_TO = 4;
    private static final int COMMAND_ARC = 5;
    private static final int COMMAND_FILL = 6;
    private static final int COMMAND_STROKE = 7;
    private static final int COMMAND_SAVE = 8;
    private static final int COMMAND_RESTORE = 9;
    private static final int COMMAND_SCALE = 10;
    private static final int COMMAND_SET_FILL_STYLE = 11;
    private static final int COMMAND_SET_STROKE_STYLE = 12;
    private static final int COMMAND_SET_LINE_WIDTH = 13;
    private static final int COMMAND_SET_FONT = 14;
    private static final int COMMAND_FILL_TEXT = 15;
    private static final int COMMAND_CLEAR = 16;
    
    private final ReactApplicationContext mReactContext;
    /**
     * Read once, e.g. 3.0 on a 3x screen, so this instance does not follow a later density change.
     */
    private float mDensity = 1.0f;

    public CanvasViewManager(ReactApplicationContext context) {
        mReactContext = context;
        // 初始化时获取一次设备密度
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CanvasView createViewInstance(ThemedReactContext context) {
        return new CanvasView(context);
    }

    /**
     * JavaScript dispatches commands by these names; a name missing here never reaches
     * receiveCommand.
     */
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.<String, Integer>builder()
                .put("beginPath", COMMAND_BEGIN_PATH)
                .put("closePath", COMMAND_CLOSE_PATH)
                .put("moveTo", COMMAND_MOVE_TO)
                .put("lineTo", COMMAND_LINE_TO)
                .put("arc", COMMAND_ARC)
                .put("fill", COMMAND_FILL)
                .put("stroke", COMMAND_STROKE)
                .put("save", COMMAND_SAVE)
                .put("restore", COMMAND_RESTORE)
                .put("scale", COMMAND_SCALE)
                .put("setFillStyle", COMMAND_SET_FILL_STYLE)
                .put("setStrokeStyle", COMMAND_SET_STROKE_STYLE)
                .put("setLineWidth", COMMAND_SET_LINE_WIDTH)
                .put("setFont", COMMAND_SET_FONT)
                .put("fillText", COMMAND_FILL_TEXT)
                .put("clear", COMMAND_CLEAR)
                .build();
    }

    @Override
    public void receiveCommand(CanvasView root, int commandId, ReadableArray args) {
        // Ids that are not listed fall through with no effect. Commands that take arguments do
        // nothing when args is null.
        switch (commandId) {
            case COMMAND_BEGIN_PATH:
                root.beginPath();
                break;
            case COMMAND_CLOSE_PATH:
                root.closePath();
                break;
            case COMMAND_MOVE_TO:
                // E.g. moveTo(10, 20) at density 3 moves to pixel (30, 60).
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.moveTo((float) args.getDouble(0) * mDensity, (float) args.getDouble(1) * mDensity);
                }
                break;
            case COMMAND_LINE_TO:
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.lineTo((float) args.getDouble(0) * mDensity, (float) args.getDouble(1) * mDensity);
                }
                break;
            case COMMAND_ARC:
                // Only the center and radius are scaled. Args 3 and 4 are angles in radians, and
                // arg 5 picks the direction.
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.arc((float) args.getDouble(0) * mDensity, (float) args.getDouble(1) * mDensity, 
                            (float) args.getDouble(2) * mDensity, (float) args.getDouble(3),
                            (float) args.getDouble(4), args.getBoolean(5));
                }
                break;
            case COMMAND_FILL:
                root.fill();
                break;
            case COMMAND_STROKE:
                root.stroke();
                break;
            case COMMAND_SAVE:
                root.save();
                break;
            case COMMAND_RESTORE:
                root.restore();
                break;
            case COMMAND_SCALE:
                if (args != null) {
                    // Scale factors are ratios, so no density factor applies.
                    root.scale((float) args.getDouble(0), (float) args.getDouble(1));
                }
                break;
            case COMMAND_SET_FILL_STYLE:
                if (args != null) {
                    // The color is read as an int, so it has to arrive as a packed ARGB number;
                    // strings are not parsed here.
                    root.setFillStyle(args.getInt(0));
                }
                break;
            case COMMAND_SET_STROKE_STYLE:
                if (args != null) {
                    root.setStrokeStyle(args.getInt(0));
                }
                break;
            case COMMAND_SET_LINE_WIDTH:
                // E.g. a width of 2 at density 3 gives a 6-pixel stroke.
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.setLineWidth((float) args.getDouble(0) * mDensity);
                }
                break;
            case COMMAND_SET_FONT:
                // Font size is scaled like any length, so 12 at density 2 becomes 24 pixels; style
                // and family pass through as strings.
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.setFont((float) args.getDouble(0) * mDensity, args.getString(1), args.getString(2));
                }
                break;
            case COMMAND_FILL_TEXT:
                // Only x and y are scaled; the text at index 0 passes through unchanged.
                if (args != null) {
                    // 乘以密度参数以适应不同设备
                    root.fillText(args.getString(0), (float) args.getDouble(1) * mDensity, 
                            (float) args.getDouble(2) * mDensity);
                }
                break;
            case COMMAND_CLEAR:
                root.clear();
                break;
        }
    }
    
    /**
     * A null value, as sent when the prop is removed, is ignored, so the last color stays in the
     * bitmap.
     */
    @ReactProp(name = "backgroundColor")
    public void setBackgroundColor(CanvasView view, Integer backgroundColor) {
        if (backgroundColor != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }
    
    @ReactMethod
    public void measureText(final int tag, final String text, final Callback callback) {
        // The lookup runs on the UI thread, where the view can be resolved. Any failure, including
        // a tag whose view is not a CanvasView, is reported as "NO" with no data.
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(uiManagerModule -> {
            try {
                CanvasView canvasView = (CanvasView) uiManagerModule.resolveView(tag);
                Map<String, Object> result = canvasView.measureText(text);
                
                WritableMap resultMap = Arguments.createMap();
                // Every value from CanvasView.measureText is a Float, so each lands as a double in
                // pixels. The Integer and String branches cover other value types.
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    if (entry.getValue() instanceof Float) {
                        resultMap.putDouble(entry.getKey(), (Float) entry.getValue());
                    } else if (entry.getValue() instanceof Integer) {
                        resultMap.putInt(entry.getKey(), (Integer) entry.getValue());
                    } else if (entry.getValue() instanceof String) {
                        resultMap.putString(entry.getKey(), (String) entry.getValue());
                    }
                }
                
                // 表示英文状态成功
                callback.invoke("YES", resultMap);
            } catch (Exception e) {
                // 表示英文状态失败
                callback.invoke("NO", null);
            }
        });
    }
    
    @ReactMethod
    public void drawImage(final int tag, final String imagePath, final float x, final float y, final float width, final float height, final Callback callback) {
        // 乘以密度参数以适应不同设备，先复制为局部变量避免闭包问题
        final float density = mDensity;
        final float finalX = x * density;
        final float finalY = y * density;
        final float finalWidth = width * density;
        final float finalHeight = height * density;
        
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(uiManagerModule -> {
            try {
                // A failure to resolve the view or to start the load reports "NO", and so does a
                // null bitmap from the loader.
                CanvasView canvasView = (CanvasView) uiManagerModule.resolveView(tag);
                
                // 使用工具类加载图片
                TencentMapUtils.loadImageFromURL(imagePath, new TencentMapUtils.ImageLoadListener() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            // A non-positive width or height is derived from the other using the
                            // bitmap's aspect ratio. E.g. a 200×100 image with width 0 and height
                            // 50 at density 2 gets height 100 and width 100 × 200 / 100 = 200. If
                            // both are non-positive, both pass through unchanged.
                            float actualWidth = finalWidth;
                            float actualHeight = finalHeight;
                            
                            // 支持只设置宽度或高度，自动按比例计算
                            if (actualWidth <= 0 && actualHeight > 0) {
                                actualWidth = actualHeight * bitmap.getWidth() / bitmap.getHeight();
                            } else if (actualHeight <= 0 && actualWidth > 0) {
                                actualHeight = actualWidth * bitmap.getHeight() / bitmap.getWidth();
                            }
                            
                            // 绘制图片
                            canvasView.drawImage(bitmap, finalX, finalY, actualWidth, actualHeight);
                            
                            // rWidth and rHeight are the source image's pixel size. sWidth and
                            // sHeight are the drawn size in device pixels, not divided back by
                            // density.
                            WritableMap result = Arguments.createMap();
                            result.putInt("rWidth", bitmap.getWidth());
                            result.putInt("rHeight", bitmap.getHeight());
                            result.putDouble("sWidth", actualWidth);
                            result.putDouble("sHeight", actualHeight);
                            
                            // 表示英文状态成功
                            callback.invoke("YES", result);
                        } else {
                            // 表示英文状态失败
                            callback.invoke("NO", null);
                        }
                    }
                });
            } catch (Exception e) {
                // 表示英文状态失败
                callback.invoke("NO", null);
            }
        });
    }
    
    @ReactMethod
    public void toDataURL(final int tag, final String type, final float quality, final Callback callback) {
        // Quality is passed on as a 0–1 value with no density factor. Both failure paths send the
        // same dataURL/width/height shape as success, with an empty string and 0×0, so callers can
        // read the fields without checking.
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(uiManagerModule -> {
            try {
                CanvasView canvasView = (CanvasView) uiManagerModule.resolveView(tag);
                String dataURL = canvasView.toDataURL(type, quality);
                
                if (dataURL != null) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putString("dataURL", dataURL);
                    
                    // 尝试从视图获取宽高，而不是解析base64
                    if (canvasView.getWidth() > 0 && canvasView.getHeight() > 0) {
                        resultMap.putInt("width", canvasView.getWidth());
                        resultMap.putInt("height", canvasView.getHeight());
                    } else {
                        // 使用默认值
                        resultMap.putInt("width", 0);
                        resultMap.putInt("height", 0);
                    }
                    
                    // 表示英文状态成功
                    callback.invoke("YES", resultMap);
                } else {
                    // 如果生成dataURL失败
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putString("dataURL", "");
                    resultMap.putInt("width", 0);
                    resultMap.putInt("height", 0);
                    // 表示英文状态失败
                    callback.invoke("NO", resultMap);
                }
            } catch (Exception e) {
                // 确保即使出现异常，也返回完整的对象结构
                WritableMap resultMap = Arguments.createMap();
                resultMap.putString("dataURL", "");
                resultMap.putInt("width", 0);
                resultMap.putInt("height", 0);
                // 表示英文状态失败
                callback.invoke("NO", resultMap);
            }
        });
    }
    
    @ReactMethod
    public void getImageData(final int tag, final float x, final float y, final float width, final float height, final Callback callback) {
        // 乘以密度参数以适应不同设备，先复制为局部变量避免闭包问题
        final float density = mDensity;
        // The region is converted to pixels and the returned size stays in pixels. A 10×10 region
        // at density 2 comes back as 20×20 with 1600 values.
        final float finalX = x * density;
        final float finalY = y * density;
        final float finalWidth = width * density;
        final float finalHeight = height * density;
        
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(uiManagerModule -> {
            try {
                CanvasView canvasView = (CanvasView) uiManagerModule.resolveView(tag);
                Map<String, Object> result = canvasView.getImageData(finalX, finalY, finalWidth, finalHeight);
                
                WritableMap resultMap = Arguments.createMap();
                // CanvasView boxes width and height from int in every branch, so these casts hold.
                resultMap.putInt("width", (Integer) result.get("width"));
                resultMap.putInt("height", (Integer) result.get("height"));
                
                // 将List<Integer>转换为WritableArray
                List<Integer> data = (List<Integer>) result.get("data");
                WritableArray dataArray = Arguments.createArray();
                // One int per channel, so the array holds 4 × width × height entries.
                for (Integer value : data) {
                    dataArray.pushInt(value);
                }
                resultMap.putArray("data", dataArray);
                
                // 表示英文状态成功
                callback.invoke("YES", resultMap);
            } catch (Exception e) {
                // 表示英文状态失败
                callback.invoke("NO", null);
            }
        });
    }
    
    @ReactMethod
    public void putImageData(final int tag, final ReadableArray imageData, final float x, final float y, final float width, final float height, final Callback callback) {
        // 乘以密度参数以适应不同设备，先复制为局部变量避免闭包问题
        final float density = mDensity;
        // Width and height are scaled too, so data from getImageData with the same size fits
        // exactly. At density 2, a 10×10 region means 20×20 pixels, which consume all 1600 values.
        final float finalX = x * density;
        final float finalY = y * density;
        final float finalWidth = width * density;
        final float finalHeight = height * density;
        
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(uiManagerModule -> {
            try {
                CanvasView canvasView = (CanvasView) uiManagerModule.resolveView(tag);
                
                // 将ReadableArray转换为List<Integer>
                List<Integer> data = new ArrayList<>();
                // Each entry is read with getInt into a plain list that CanvasView.putImageData
                // consumes four at a time.
                for (int i = 0; i < imageData.size(); i++) {
                    data.add(imageData.getInt(i));
                }
                
                canvasView.putImageData(data, finalX, finalY, finalWidth, finalHeight);
                // 表示英文状态成功
                callback.invoke("YES");
            } catch (Exception e) {
                // 表示英文状态失败
                callback.invoke("NO");
            }
        });
    }
    
    @ReactMethod
    public void getImageSize(String dataURL, Callback callback) {
        // Runs directly on the bridge call without a UI block, since it touches no view. Any
        // exception, including one from a null result, reports "NO" with a 0×0 map.
        try {
            // 使用工具类获取图片尺寸
            CanvasViewUtils.ImageSize imageSize = CanvasViewUtils.getImageSizeFromDataURL(dataURL);
            
            WritableMap result = Arguments.createMap();
            result.putInt("width", imageSize.width);
            result.putInt("height", imageSize.height);
            
            // 表示英文状态成功
            callback.invoke("YES", result);
        } catch (Exception e) {
            // 确保即使出现异常，也返回完整的对象结构
            WritableMap result = Arguments.createMap();
            result.putInt("width", 0);
            result.putInt("height", 0);
            
            // 表示英文状态失败
            callback.invoke("NO", result);
        }
    }
}
