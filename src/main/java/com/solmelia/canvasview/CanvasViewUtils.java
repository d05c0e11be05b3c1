/*
 * Reads an image's pixel size from a base64 data URL without decoding its pixels.
 */
package com.solmelia.canvasview;

import android.graphics.BitmapFactory;
import android.util.Base64;

public class CanvasViewUtils {

    public static class ImageSize {
        public final int width;
        public final int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * 读取 data URL 中图片的宽高，只解码边界；不是图片时抛出异常
     */
    public static ImageSize getImageSizeFromDataURL(String dataURL) {
        // With no comma, indexOf gives -1, so the whole string is decoded as base64; invalid
        // base64 throws here.
        byte[] bytes = Base64.decode(dataURL.substring(dataURL.indexOf(',') + 1), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A failed bounds decode leaves outWidth and outHeight at -1, and this check turns that
        // into an exception.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("No image in data URL");
        }
        return new ImageSize(options.outWidth, options.outHeight);
    }
}
