/*
 * Draws onto one off-screen ARGB bitmap and exports it: the caller runs createCanvas first, then
 * any mix of line, rect, circle, text and image calls, then reads the result as Base64, a file or
 * a MediaStore album entry. Every draw method returns silently while no canvas exists, that is
 * before createCanvas or after destroy. Shape and text methods share one Paint, and each resets it
 * and rebuilds every setting it needs, so no style carries over from the previous call. Colour
 * strings go through parseColor and image sources through loadBitmap. cropImage works on a loaded
 * image, not on the canvas, and writes its result to the cache directory.
 */
package com.solmelia.canvas;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 画布绘制视图
 * 支持: canvas, line, rect, text, image
 */
public class JGCanvasView {
    private static final String TAG = "JGCanvasView";
    
    /**
     * Used for the font asset, the cache directory in saveBitmap and the content resolver in
     * saveToAlbum.
     */
    private Context mContext;
    /**
     * Pixel store that every draw call writes into; this object owns it and recycles it in
     * createCanvas and destroy.
     */
    private Bitmap mBitmap;
    /**
     * Wraps mBitmap; a null value is how the draw methods detect that no canvas exists.
     */
    private Canvas mCanvas;
    private Paint mPaint;
    /**
     * Recorded by createCanvas and left unchanged by destroy, so the getters keep returning the
     * last size.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Set to Typeface.DEFAULT when the asset fails to load, so after the constructor it is not
     * null.
     */
    private Typeface mPingFangTypeface;  // 缓存苹方字体
    
    public JGCanvasView(Context context) {
        this.mContext = context;
        // Every method that uses mPaint calls reset first, so these construction flags are
        // replaced before any drawing happens.
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        
        // 加载苹方字体（只需加载一次）
        try {
            // createFromAsset throws a RuntimeException when the asset is missing, which the catch
            // below turns into the default face.
            mPingFangTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PingFangSC-Regular.ttf");
        } catch (Exception e) {
            Log.w(TAG, "PingFang font not found, using default", e);
            mPingFangTypeface = Typeface.DEFAULT;
        }
    }
    
    /**
     * 创建画布
     */
    public void createCanvas(int width, int height, String bgColor) {
        // 回收旧的Bitmap
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // Frees the old pixel memory before the reference is replaced, so any earlier drawing
            // is lost.
            mBitmap.recycle();
        }
        
        mWidth = width;
        mHeight = height;
        // ARGB_8888 uses four bytes per pixel, so 1080 by 1920 needs about 8.3 MB; createBitmap
        // throws if either size is zero or negative.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        
        // 设置背景色
        if (bgColor != null && !bgColor.isEmpty()) {
            // drawColor blends with SRC_OVER, so a semi-transparent background is drawn over the
            // fresh bitmap, whose pixels all start transparent.
            mCanvas.drawColor(parseColor(bgColor));
        } else {
            mCanvas.drawColor(Color.TRANSPARENT);  // 透明背景
        }
    }
    
    /**
     * 绘制线条
     */
    public void drawLine(float x1, float y1, float x2, float y2, String strokeColor, float strokeWidth) {
        if (mCanvas == null) return;
        
        // 完全重置Paint，清除之前的状态
        mPaint.reset();
        // setFlags replaces the whole flag set left by reset; bitmap filtering is left out because
        // no bitmap is drawn here.
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // A null or empty colour becomes black through parseColor.
        mPaint.setColor(parseColor(strokeColor));
        
        mCanvas.drawLine(x1, y1, x2, y2, mPaint);
    }
    
    /**
     * 绘制矩形（支持填充和描边）
     */
    public void drawRect(float x, float y, float width, float height, 
                        String strokeColor, float strokeWidth, 
                        float borderRadius, String fillColor) {
        // Applies the single radius to all four corners.
        drawRect(x, y, width, height, strokeColor, strokeWidth,
                borderRadius, borderRadius, borderRadius, borderRadius, fillColor);
    }
    
    /**
     * 绘制矩形（支持填充、描边和独立圆角）
     */
    public void drawRect(float x, float y, float width, float height, 
                        String strokeColor, float strokeWidth, 
                        float borderRadiusTopLeft, float borderRadiusTopRight, 
                        float borderRadiusBottomLeft, float borderRadiusBottomRight, 
                        String fillColor) {
        if (mCanvas == null) return;
        
        // Used only when no radius is positive; the rounded branches build their own path from the
        // same values.
        RectF rect = new RectF(x, y, x + width, y + height);
        
        // 检查是否有圆角
        boolean hasRoundedCorners = borderRadiusTopLeft > 0 || borderRadiusTopRight > 0 || 
                                   borderRadiusBottomLeft > 0 || borderRadiusBottomRight > 0;
        
        // 先绘制填充
        if (fillColor != null && !fillColor.isEmpty()) {
            // 完全重置Paint
            mPaint.reset();
            // Fill is drawn before the stroke because the stroke is centred on the edge and half
            // its width must lie on top of the fill.
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(parseColor(fillColor));
            
            if (hasRoundedCorners) {
                // The same path is built again for the stroke below, so both passes share one
                // outline.
                Path path = createRoundedRectPath(x, y, width, height,
                    borderRadiusTopLeft, borderRadiusTopRight,
                    borderRadiusBottomLeft, borderRadiusBottomRight);
                mCanvas.drawPath(path, mPaint);
            } else {
                mCanvas.drawRect(rect, mPaint);
            }
        }
        
        // 再绘制描边
        if (strokeWidth > 0) {
            // 完全重置Paint（重要！确保不继承填充模式）
            mPaint.reset();
            // This reset is what drops the FILL style set by the fill pass; without it the stroke
            // pass would fill the shape again.
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // The round join also rounds the outer corners of the plain rectangle stroke.
            mPaint.setStrokeJoin(Paint.Join.ROUND);  // 设置圆角连接
            // A positive width with a null stroke colour draws a black border.
            mPaint.setColor(parseColor(strokeColor));
            
            if (hasRoundedCorners) {
                Path path = createRoundedRectPath(x, y, width, height,
                    borderRadiusTopLeft, borderRadiusTopRight,
                    borderRadiusBottomLeft, borderRadiusBottomRight);
                mCanvas.drawPath(path, mPaint);
            } else {
                mCanvas.drawRect(rect, mPaint);
            }
        }
    }
    
    /**
     * 创建圆角矩形路径（支持独立圆角）
     */
    private Path createRoundedRectPath(float x, float y, float width, float height,
                                       float topLeft, float topRight, 
                                       float bottomLeft, float bottomRight) {
        Path path = new Path();
        float right = x + width;
        float bottom = y + height;
        
        // 确保圆角不超过宽高的一半
        float maxRadius = Math.min(width, height) / 2;
        topLeft = Math.min(topLeft, maxRadius);
        topRight = Math.min(topRight, maxRadius);
        bottomLeft = Math.min(bottomLeft, maxRadius);
        bottomRight = Math.min(bottomRight, maxRadius);
        
        // 从左上角开始，沿左边向下绘制
        path.moveTo(x, y + topLeft);
        
        // 左边
        path.lineTo(x, bottom - bottomLeft);
        if (bottomLeft > 0) {
            // Each corner uses the true corner as the control point of a quadratic curve, which
            // bends like a quarter circle without being an exact arc.
            path.quadTo(x, bottom, x + bottomLeft, bottom);
        } else {
            path.lineTo(x, bottom);
        }
        
        // 底边
        path.lineTo(right - bottomRight, bottom);
        if (bottomRight > 0) {
            path.quadTo(right, bottom, right, bottom - bottomRight);
        } else {
            path.lineTo(right, bottom);
        }
        
        // 右边
        path.lineTo(right, y + topRight);
        if (topRight > 0) {
            path.quadTo(right, y, right - topRight, y);
        } else {
            path.lineTo(right, y);
        }
        
        // 顶边
        path.lineTo(x + topLeft, y);
        // With a zero top-left radius the last line already ends at (x, y), which is also where
        // moveTo started, so close needs no extra segment.
        if (topLeft > 0) {
            path.quadTo(x, y, x, y + topLeft);
        }
        
        path.close();
        return path;
    }
    
    /**
     * 绘制文本（支持苹方字体）
     */
    public void drawText(String text, float x, float y, String fontFamily, 
                        float fontSize, String fontWeight, String color) {
        if (mCanvas == null) return;
        
        // 完全重置Paint
        mPaint.reset();
        // Subpixel text lets glyphs sit at fractional positions instead of being snapped to whole
        // pixels.
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaint.setTextSize(fontSize);
        mPaint.setColor(parseColor(color));
        
        // 字体处理
        boolean isBold = "bold".equals(fontWeight) || "700".equals(fontWeight) || 
                        "800".equals(fontWeight) || "900".equals(fontWeight);
        
        // 如果请求的是苹方字体且已加载，直接使用
        if ("PingFangSC-Regular".equals(fontFamily) && mPingFangTypeface != null) {
            Typeface typeface = mPingFangTypeface;
            if (isBold) {
                // Derives a bold style from the loaded face.
                typeface = Typeface.create(mPingFangTypeface, Typeface.BOLD);
            }
            mPaint.setTypeface(typeface);
        } else {
            // 其他字体使用系统字体
            mPaint.setTypeface(Typeface.create(fontFamily, isBold ? Typeface.BOLD : Typeface.NORMAL));
        }
        
        // Canvas的y是baseline，这里把传入的y作为文本顶部
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // fm.top is negative, the distance above the baseline, so y = 10 with top = -28 puts the
        // baseline at 38; top leaves room for the tallest glyphs, more than ascent.
        float baseline = y - fm.top;
        
        // reset leaves alignment at LEFT, so x is the left edge of the text.
        mCanvas.drawText(text, x, baseline, mPaint);
    }
    
    /**
     * 测量文本尺寸
     */
    public int[] measureText(String text, String fontFamily, float fontSize, String fontWeight) {
        // No canvas is needed here, so text can be measured before createCanvas.
        mPaint.reset();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setTextSize(fontSize);
        
        // 字体处理（与drawText保持一致）
        boolean isBold = "bold".equals(fontWeight) || "700".equals(fontWeight) || 
                        "800".equals(fontWeight) || "900".equals(fontWeight);
        
        if ("PingFangSC-Regular".equals(fontFamily) && mPingFangTypeface != null) {
            Typeface typeface = mPingFangTypeface;
            if (isBold) {
                typeface = Typeface.create(mPingFangTypeface, Typeface.BOLD);
            }
            mPaint.setTypeface(typeface);
        } else {
            mPaint.setTypeface(Typeface.create(fontFamily, isBold ? Typeface.BOLD : Typeface.NORMAL));
        }
        
        // Advance width of the whole string at the current size and face.
        float textWidth = mPaint.measureText(text);
        
        // 获取字体的标准行高
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // ascent is negative, so ascent -28 and descent 7 give a height of 35; leading and the
        // extra room that drawText allows with fm.top are not counted.
        float textHeight = fm.descent - fm.ascent;
        
        // Both values are rounded to the nearest whole pixel.
        return new int[]{Math.round(textWidth), Math.round(textHeight)};
    }
    
    /**
     * 绘制图片
     */
    public void drawImage(String imagePath, float x, float y, float width, float height) throws IOException {
        if (mCanvas == null) return;
        
        // For an http source this opens a network stream on the calling thread.
        Bitmap bitmap = loadBitmap(imagePath);
        // A source that is empty or cannot be decoded draws nothing and raises no error.
        if (bitmap == null) return;
        
        // 为图片绘制创建独立Paint
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);
        
        RectF dst = new RectF(x, y, x + width, y + height);
        // A null source rect stretches the whole image into dst, so the aspect ratio follows width
        // and height, not the image.
        mCanvas.drawBitmap(bitmap, null, dst, imagePaint);
        
        // The pixels are already copied into the canvas, so the loaded bitmap is freed at once.
        bitmap.recycle();
    }
    
    /**
     * 绘制圆形
     */
    public void drawCircle(float x, float y, float r, String strokeColor, float strokeWidth, String fillColor) {
        if (mCanvas == null) return;
        
        // 先绘制填充
        if (fillColor != null && !fillColor.isEmpty()) {
            // 完全重置Paint
            mPaint.reset();
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(parseColor(fillColor));
            // x and y are the centre and r the radius.
            mCanvas.drawCircle(x, y, r, mPaint);
        }
        
        // 再绘制描边
        if (strokeWidth > 0) {
            // 完全重置Paint
            mPaint.reset();
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setColor(parseColor(strokeColor));
            // The stroke is centred on the circle, so its outer edge lies at r plus half the
            // stroke width.
            mCanvas.drawCircle(x, y, r, mPaint);
        }
    }
    
    /**
     * 图片裁剪
     */
    public String cropImage(String src, float x, float y, float width, float height, 
                           String format, int quality) throws IOException {
        // Crops a standalone image; the canvas and mBitmap are not involved.
        Bitmap source = loadBitmap(src);
        if (source == null) return null;
        
        // 裁剪区域
        float left = Math.max(0, x);
        float top = Math.max(0, y);
        // Width is cut to what remains of the image; a 200 px image with x = 150 and width 100
        // gives 50.
        float cropWidth = Math.min(width, source.getWidth() - left);
        float cropHeight = Math.min(height, source.getHeight() - top);
        
        // An origin at or past the image edge leaves a zero or negative size, so the method
        // returns null.
        if (cropWidth <= 0 || cropHeight <= 0) {
            source.recycle();
            return null;
        }
        
        // 裁剪Bitmap
        Bitmap cropped = Bitmap.createBitmap(source, (int) left, (int) top, (int) cropWidth, (int) cropHeight);
        // A crop of the whole image can be the source itself, which must then stay usable.
        if (cropped != source) {
            source.recycle();
        }
        
        // 保存到临时文件
        return saveBitmap(cropped, format, quality);
    }
    
    /**
     * 导出为Base64
     */
    public String toBase64(String type, int quality) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return null;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Any type other than jpeg or jpg, including null, produces PNG.
        Bitmap.CompressFormat format = ("jpeg".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type)) ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        
        // PNG is lossless and ignores quality, so a fixed 100 is passed for it.
        mBitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : quality, baos);
        byte[] bytes = baos.toByteArray();
        
        // NO_WRAP yields a single line with no line breaks; no data URI prefix is added.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    
    /**
     * 导出为文件
     */
    public String toFile(String path, String type, int quality) throws IOException {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return null;
        }
        
        // Same type rule as toBase64.
        Bitmap.CompressFormat format = ("jpeg".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type)) ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        
        // An existing file at this path is overwritten; the parent directory must already exist or
        // FileOutputStream throws FileNotFoundException.
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        mBitmap.compress(format, quality, fos);
        fos.close();
        
        return file.getAbsolutePath();
    }
    
    /**
     * 清空画布
     */
    public void clear(String bgColor) {
        if (mCanvas != null && mBitmap != null) {
            // 清空并使用提供的背景色
            if (bgColor != null && !bgColor.isEmpty()) {
                // drawColor blends with SRC_OVER, so a semi-transparent colour does not fully
                // cover what was drawn before.
                mCanvas.drawColor(parseColor(bgColor));
            } else {
                // CLEAR mode sets every pixel to zero regardless of the colour passed.
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  // 透明背景
            }
        }
    }
    
    /**
     * 销毁画布
     */
    public void destroy() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        // Nulling the canvas makes every draw method return early until createCanvas runs again.
        mCanvas = null;
    }
    
    /**
     * 获取画布宽度
     */
    public int getWidth() {
        return mWidth;
    }
    
    /**
     * 获取画布高度
     */
    public int getHeight() {
        return mHeight;
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 解析颜色字符串（支持HEX和RGBA格式）
     */
    private int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            // Every failure path returns black, so callers never receive an exception from colour
            // parsing.
            return Color.BLACK;
        }
        
        String value = color.trim();
        
        // 处理 rgba(r, g, b, a) 格式
        if (value.startsWith("rgba(")) {
            try {
                // Removes the "rgba(" prefix and the last character, which is expected to be the
                // closing parenthesis.
                String content = value.substring(5, value.length() - 1);
                String[] parts = content.split(",");
                
                if (parts.length == 4) {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    float a = Float.parseFloat(parts[3].trim());
                    
                    // Android需要alpha值在0-255范围
                    int alpha = (int)(a * 255);
                    return Color.argb(alpha, r, g, b);
                }
            } catch (Exception e) {
                Log.w(TAG, "Invalid rgba color: " + color);
            }
            // Wrong part counts and parse failures both fall back to black.
            return Color.BLACK;
        }
        
        // 处理 rgb(r, g, b) 格式
        if (value.startsWith("rgb(")) {
            try {
                String content = value.substring(4, value.length() - 1);
                String[] parts = content.split(",");
                
                if (parts.length == 3) {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    return Color.rgb(r, g, b);
                }
            } catch (Exception e) {
                Log.w(TAG, "Invalid rgb color: " + color);
            }
            return Color.BLACK;
        }
        
        // 处理 HEX 格式
        // 短格式 #RGB 转换为 #RRGGBB
        if (value.length() == 4 && value.startsWith("#")) {
            char r = value.charAt(1);
            char g = value.charAt(2);
            char b = value.charAt(3);
            // Doubles each digit, so "#f0a" becomes "#ff00aa".
            value = "#" + r + r + g + g + b + b;
        }
        
        // 处理 #RGBA 格式，转换为 #AARRGGBB
        if (value.length() == 5 && value.startsWith("#")) {
            char r = value.charAt(1);
            char g = value.charAt(2);
            char b = value.charAt(3);
            char a = value.charAt(4);
            // Moves the CSS-style trailing alpha to the front as Android expects, so "#f0a8"
            // becomes "#88ff00aa".
            value = "#" + a + a + r + r + g + g + b + b;
        }
        
        try {
            // Color.parseColor takes #RRGGBB, #AARRGGBB and a few colour names, and throws
            // IllegalArgumentException for anything else.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid color: " + color);
            return Color.BLACK;
        }
    }
    
    /**
     * 加载Bitmap（支持文件路径、URL、Base64）
     */
    private Bitmap loadBitmap(String src) throws IOException {
        if (src == null || src.isEmpty()) {
            return null;
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Without density scaling the decoded bitmap keeps the pixel size stored in the source.
        options.inScaled = false;
        
        // Base64
        if (src.startsWith("data:image") || src.startsWith("data:")) {
            // Everything after the first comma is decoded; with no comma indexOf gives -1 and the
            // whole string is decoded, and an invalid payload throws from Base64.decode.
            String base64Data = src.substring(src.indexOf(",") + 1);
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        
        // 纯Base64（长字符串且不以http、/或file://开头）
        if (src.length() > 100 && !src.startsWith("http") && !src.startsWith("/") && !src.startsWith("file://")) {
            try {
                byte[] bytes = Base64.decode(src, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception e) {
                // 不是Base64，继续其他处理
            }
        }
        
        // 文件路径
        if (src.startsWith("/") || src.startsWith("file://")) {
            String filePath = src.replace("file://", "");
            // decodeFile returns null when the file is missing or unreadable.
            return BitmapFactory.decodeFile(filePath, options);
        }
        
        // URL（需要在子线程调用）
        if (src.startsWith("http")) {
            // The "http" prefix also matches https; Android throws NetworkOnMainThreadException if
            // this runs on the main thread.
            URL url = new URL(src);
            try (InputStream is = url.openStream()) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        }
        
        // 默认作为文件路径
        return BitmapFactory.decodeFile(src, options);
    }
    
    /**
     * 保存图片到相册
     */
    public String saveToAlbum(String type, int quality) throws IOException {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return null;
        }
        
        // 确定格式和扩展名
        boolean isJPEG = "jpeg".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type);
        Bitmap.CompressFormat format = isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        String extension = isJPEG ? "jpg" : "png";
        // Names the file by the current time in milliseconds; this display name is also the return
        // value, not a path or URI.
        String fileName = "IMG_" + System.currentTimeMillis() + "." + extension;
        
        // 使用MediaStore API保存
        OutputStream fos = null;
        Uri imageUri = null;
        
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, isJPEG ? "image/jpeg" : "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 指定相对路径并标记为待写入
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/JGCanvas");
                // A pending entry stays hidden from other apps until IS_PENDING is set back to 0
                // below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // insert returns null when the provider cannot create the row, handled just below.
            imageUri = mContext.getContentResolver().insert(collection, values);
            
            if (imageUri == null) {
                Log.e(TAG, "Failed to create MediaStore entry");
                return null;
            }
            
            fos = mContext.getContentResolver().openOutputStream(imageUri);
            
            if (fos != null) {
                // 压缩并写入
                mBitmap.compress(format, quality, fos);
                fos.flush();
                
                // 完成写入（Android 10+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // Clearing the pending flag makes the finished image visible in the album.
                    mContext.getContentResolver().update(imageUri, values, null, null);
                }
                
                Log.d(TAG, "Image saved to album: " + fileName);
                return fileName;
            } else {
                Log.e(TAG, "Failed to get output stream");
                // The entry was created but nothing was written to it, so it is removed.
                mContext.getContentResolver().delete(imageUri, null, null);
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to save image to album", e);
            // An entry left behind would stay in the album empty, or hidden as pending.
            if (imageUri != null) {
                mContext.getContentResolver().delete(imageUri, null, null);
            }
            return null;
        } finally {
            // Runs after the return value is chosen, so the stream is closed on success and on
            // failure.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * 保存Bitmap到文件
     */
    private String saveBitmap(Bitmap bitmap, String type, int quality) throws IOException {
        // Same type rule as toBase64; the extension below follows the same test, so format and
        // file name always match.
        Bitmap.CompressFormat format = ("jpeg".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type)) ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        
        // 保存到应用缓存目录
        File cacheDir = mContext.getCacheDir();
        String extension = ("jpeg".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type)) ? "jpg" : "png";
        String fileName = "canvas_" + System.currentTimeMillis() + "." + extension;
        File file = new File(cacheDir, fileName);
        
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(format, quality, fos);
        // The stream is closed only after compress finishes writing the whole image.
        fos.close();
        
        return file.getAbsolutePath();
    }
}
