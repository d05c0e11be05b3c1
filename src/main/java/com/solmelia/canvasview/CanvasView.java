/*
 * Draws into an offscreen ARGB bitmap and copies that bitmap to the screen in onDraw, giving a
 * small HTML-canvas-like API. Path calls build up mPath. fill, stroke, fillText, drawImage and
 * putImageData render through mCanvas into mBitmap and then request a redraw. Style values sit in
 * fields that the drawing calls read when they run, and save/restore push and pop them on
 * mStateStack in step with the canvas's own save stack. The bitmap is made in setupCanvas when a
 * positive size arrives or on reattach, and is released on detach.
 */
package com.solmelia.canvasview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CanvasView extends View {
    /**
     * Null until the first positive size arrives. setupCanvas replaces it with each new bitmap,
     * and every drawing call goes through it.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint mPaint;
    private Path mPath;
    private TextPaint mTextPaint;
    private int mBackgroundColor = Color.WHITE;  // 存储背景色
    
    // 当前状态
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private int mFillColor = Color.BLACK;
    private int mStrokeColor = Color.BLACK;
    private float mLineWidth = 1.0f;
    private Typeface mFont = Typeface.create("serif", Typeface.NORMAL);
    private float mFontSize = 12.0f;
    
    // 状态堆栈
    private static class CanvasState {
        Matrix transform;
        int fillColor;
        int strokeColor;
        float lineWidth;
        Typeface font;
        float fontSize;
    }
    /**
     * Its depth matches the number of open mCanvas.save calls, which is why setupCanvas re-creates
     * that many saves on a new canvas.
     */
    private Stack<CanvasState> mStateStack = new Stack<>();

    public CanvasView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mStrokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mLineWidth);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setColor(mFillColor);
        mTextPaint.setTypeface(mFont);

        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            setupCanvas(w, h);
        }
    }

    private void setupCanvas(int w, int h) {
        if (w <= 0 || h <= 0) return;
        
        // A resize drops everything drawn so far. The old bitmap is recycled, and the new one
        // starts filled with the background color rather than holding a copy of the old pixels.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        // The new canvas gets one save per saved state, so a later restore() still has its match.
        for (int i = 0; i < mStateStack.size(); i++) {
            mCanvas.save();
        }
        // 使用存储的背景色
        mCanvas.drawColor(mBackgroundColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    // Canvas API methods
    public void beginPath() {
        // Starts a new path and leaves the bitmap untouched. fill and stroke never reset the path,
        // so a later fill redraws the earlier segments unless beginPath runs first.
        mPath.reset();
    }

    public void closePath() {
        mPath.close();
    }

    public void moveTo(float x, float y) {
        mPath.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        mPath.lineTo(x, y);
    }

    /**
     * Converts radian angles to the degrees Path.addArc expects, and takes the sweep's sign from
     * the direction flag rather than from the angle order. E.g. start 0 and end π/2 give start 0°
     * and sweep 90°, or -90° when anticlockwise; with y pointing down, a positive sweep turns
     * clockwise on screen.
     */
    public void arc(float x, float y, float radius, float startAngle, float endAngle, boolean anticlockwise) {
        RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);
        float startDegrees = (float) Math.toDegrees(startAngle);
        float sweepAngle = (float) Math.toDegrees(endAngle) - startDegrees;
        if (anticlockwise) {
            sweepAngle = -Math.abs(sweepAngle);
        } else {
            sweepAngle = Math.abs(sweepAngle);
        }
        mPath.addArc(oval, startDegrees, sweepAngle);
    }

    public void fill() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mFillColor);
        mCanvas.drawPath(mPath, mPaint);
        invalidate();
    }

    public void stroke() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mLineWidth);
        mCanvas.drawPath(mPath, mPaint);
        invalidate();
    }

    public void save() {
        CanvasState state = new CanvasState();
        state.fillColor = mFillColor;
        state.strokeColor = mStrokeColor;
        state.lineWidth = mLineWidth;
        state.transform = new Matrix(mCanvas.getMatrix());
        state.font = mFont;
        state.fontSize = mFontSize;
        mStateStack.push(state);
        mCanvas.save();
    }

    public void restore() {
        // Unbalanced restore calls are ignored, so extra restores neither pop the canvas stack nor
        // change the style fields.
        if (!mStateStack.isEmpty()) {
            CanvasState state = mStateStack.pop();
            mFillColor = state.fillColor;
            mStrokeColor = state.strokeColor;
            mLineWidth = state.lineWidth;
            mFont = state.font;
            mFontSize = state.fontSize;
            // The text paint is brought back in line at once so that measureText sees the restored
            // font. mPaint picks up the colors and width on its next fill or stroke.
            mTextPaint.setColor(mFillColor);
            mTextPaint.setTypeface(mFont);
            mTextPaint.setTextSize(mFontSize);
            mCanvas.restore();
        }
    }

    public void scale(float scaleX, float scaleY) {
        // Factors multiply onto the current canvas matrix, so all later drawing is scaled,
        // including stroke widths and text. E.g. after scale(2, 2), a 10-pixel line comes out 20
        // pixels long.
        mScaleX *= scaleX;
        mScaleY *= scaleY;
        mCanvas.scale(scaleX, scaleY);
    }

    public void fillText(String text, float x, float y) {
        mTextPaint.setColor(mFillColor);
        mTextPaint.setTypeface(mFont);
        mTextPaint.setTextSize(mFontSize);
        
        // 使用fillText时，y坐标表示文本基线的位置
        // 为了使文本真正的顶部位于y坐标，我们需要将y坐标增加文字的行高（字体大小）
        y = y + mFontSize;
        
        mCanvas.drawText(text, x, y, mTextPaint);
        invalidate();
    }

    public void drawImage(Bitmap bitmap, float x, float y, float width, float height) {
        if (bitmap != null) {
            // The destination rectangle is in current canvas coordinates, and the null source rect
            // stretches the whole bitmap into it. A null bitmap draws nothing and triggers no
            // redraw.
            RectF destRect = new RectF(x, y, x + width, y + height);
            mCanvas.drawBitmap(bitmap, null, destRect, null);
            invalidate();
        }
    }

    public void setFillStyle(int color) {
        mFillColor = color;
    }

    public void setStrokeStyle(int color) {
        mStrokeColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /**
     * Only the exact string "bold" selects bold. Any other style value, such as "italic" or
     * "BOLD", gives normal weight.
     */
    public void setFont(float size, String style, String family) {
        mFontSize = size;
        
        // 根据样式选择字体风格
        boolean isBold = "bold".equals(style);
        int typefaceStyle = Typeface.NORMAL;
        
        // 设置字体风格（固定为常规或粗体）
        if (isBold) {
            typefaceStyle |= Typeface.BOLD;
        }
        
        // 设置基本字体族
        Typeface newTypeface = Typeface.create(family, typefaceStyle);
        
        // 如果创建失败，使用默认字体
        if (newTypeface == null) {
            newTypeface = Typeface.DEFAULT;
        }
        
        // 应用字体设置
        mFont = newTypeface;
        
        // 更新TextPaint
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setTypeface(mFont);
    }

    /**
     * Unknown types, including null, fall back to PNG. The 0–1 quality is scaled to compress's
     * 0–100 range and truncated (0.8 gives 80), and PNG output ignores it. The prefix is built
     * from the format actually used, so it matches the encoded bytes.
     */
    public String toDataURL(String type, float quality) {
        if (mBitmap == null) return null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int compressQuality = (int)(quality * 100);

        if ("image/jpeg".equals(type)) {
            format = Bitmap.CompressFormat.JPEG;
        } else if ("image/webp".equals(type)) {
            format = Bitmap.CompressFormat.WEBP;
        }

        mBitmap.compress(format, compressQuality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        String mimeType = format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : 
                         format == Bitmap.CompressFormat.WEBP ? "image/webp" : "image/png";
        
        return "data:" + mimeType + ";base64," + base64;
    }

    public void clear() {
        if (mBitmap != null) {
            // 使用存储的背景色
            mBitmap.eraseColor(mBackgroundColor);
            invalidate();
        }
    }

    // Canvas API methods for text measurement and image data manipulation
    
    public Map<String, Object> measureText(String text) {
        Map<String, Object> result = new HashMap<>();
        
        float width = mTextPaint.measureText(text);
        
        // 获取字体度量
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        
        // 实际边界框度量（取自字体的ascent/descent）
        float actualBoundingBoxAscent = -fontMetrics.ascent; // 通常为正
        float actualBoundingBoxDescent = fontMetrics.descent; // 大多为正
        
        // 字体边界框，基于字体设计度量而非行距
        float fontBoundingBoxAscent = -fontMetrics.top;
        float fontBoundingBoxDescent = fontMetrics.bottom;
        
        
        result.put("width", width);
        
        // 实际边界框度量
        result.put("actualBoundingBoxAscent", actualBoundingBoxAscent);
        result.put("actualBoundingBoxDescent", actualBoundingBoxDescent);
        
        // 字体边界框度量 - 基于字体设计
        result.put("fontBoundingBoxAscent", fontBoundingBoxAscent);
        result.put("fontBoundingBoxDescent", fontBoundingBoxDescent);
        
        return result;
    }
    
    /**
     * Arguments are bitmap pixels, and width/height act as lengths clamped to fit the bitmap. E.g.
     * a 100×80 bitmap with x=90, y=-5, w=20, h=20 gives startX 90, startY 0, endX min(20, 10) = 10
     * and endY min(20, 80) = 20, so a 10×20 block of 800 values.
     */
    public Map<String, Object> getImageData(float x, float y, float width, float height) {
        Map<String, Object> result = new HashMap<>();
        
        if (mBitmap == null) {
            result.put("width", 0);
            result.put("height", 0);
            result.put("data", new ArrayList<Integer>());
            return result;
        }
        
        // 确保坐标在画布范围内
        float startX = Math.max(0, x);
        float startY = Math.max(0, y);
        float endX = Math.min(width, mBitmap.getWidth() - startX);
        float endY = Math.min(height, mBitmap.getHeight() - startY);
        
        // Reached when x lies at or past the right edge, y at or past the bottom, or the width or
        // height is zero or negative.
        if (endX <= 0 || endY <= 0) {
            result.put("width", 0);
            result.put("height", 0);
            result.put("data", new ArrayList<Integer>());
            return result;
        }
        
        // 像素数须与返回的整数宽高一致
        int pixelCount = (int)endX * (int)endY;
        // Fractional lengths are truncated, e.g. 10.7×3.2 reads a 10×3 block of 30 pixels. The
        // same truncated width is passed as the stride, so rows pack with no gaps.
        int[] pixels = new int[pixelCount];
        
        // 获取像素数据
        mBitmap.getPixels(pixels, 0, (int)endX, (int)startX, (int)startY, (int)endX, (int)endY);
        
        // 转换为RGBA格式
        List<Integer> data = new ArrayList<>();
        // Each ARGB int becomes four entries in R, G, B, A order, row by row from the top. The
        // list therefore holds 4 × width × height values from 0 to 255.
        for (int pixel : pixels) {
            data.add(Color.red(pixel));
            data.add(Color.green(pixel));
            data.add(Color.blue(pixel));
            data.add(Color.alpha(pixel));
        }
        
        result.put("width", (int)endX);
        result.put("height", (int)endY);
        result.put("data", data);
        
        return result;
    }
    
    public void putImageData(List<Integer> imageData, float x, float y, float width, float height) {
        if (mBitmap == null || imageData == null || imageData.isEmpty()) {
            return;
        }
        
        int pixelCount = (int)(width * height);
        int[] pixels = new int[pixelCount];
        
        // 将RGBA数据转换回像素数组
        for (int i = 0; i < pixelCount; i++) {
            int baseIndex = i * 4;
            // Short data stops the loop early, and unfilled pixels stay 0, fully transparent. E.g.
            // width 3 and height 1 with 8 values fills two pixels and leaves the third blank;
            // values past width*height are ignored.
            if (baseIndex + 3 >= imageData.size()) {
                break;
            }
            
            int r = imageData.get(baseIndex);
            int g = imageData.get(baseIndex + 1);
            int b = imageData.get(baseIndex + 2);
            int a = imageData.get(baseIndex + 3);
            
            pixels[i] = Color.argb(a, r, g, b);
        }
        
        // 创建位图并绘制到画布
        Bitmap tempBitmap = Bitmap.createBitmap(pixels, (int)width, (int)height, Bitmap.Config.ARGB_8888);
        // Drawn with no paint, so it goes through the current transform and blends by alpha with
        // what is already there instead of replacing those pixels.
        mCanvas.drawBitmap(tempBitmap, x, y, null);
        invalidate();
        
        // 清理临时位图
        tempBitmap.recycle();
    }

    
    // 设置背景色方法
    @Override
    public void setBackgroundColor(int color) {
        // 存储背景色到类字段
        mBackgroundColor = color;
        
        // The method skips super.setBackgroundColor, so the color reaches the screen only through
        // the bitmap. Erasing here also wipes anything drawn so far.
        if (mBitmap != null) {
            // 使用当前的背景色
            mBitmap.eraseColor(mBackgroundColor);
            invalidate();
        }
    }
    
    /**
     * Reattached at the same size, the view gets no size callback, so the bitmap released on
     * detach is made again here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBitmap == null) {
            setupCanvas(getWidth(), getHeight());
        }
    }

    // 资源清理
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, toDataURL returns null and getImageData returns an empty result until
        // the view is attached again or a new size arrives.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
