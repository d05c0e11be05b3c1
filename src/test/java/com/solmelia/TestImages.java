/*
 * Builds solid ARGB bitmaps, encodes them as PNG bytes or a base64 data URI, decodes either form
 * back, and tests a box for non-white pixels.
 */
package com.solmelia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Images the tests make and read back. */
public class TestImages {
    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String dataUri(Bitmap bitmap) {
        return "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP);
    }

    /** Whether anything but white was drawn in the box. */
    public static boolean marked(Bitmap image, int left, int top, int right, int bottom) {
        // right and bottom are exclusive. Pixels are compared exactly, so an anti-aliased grey or
        // any alpha change counts as marked.
        for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) if (image.getPixel(x, y) != Color.WHITE) return true;
        return false;
    }

    /** Decodes a data URI or a bare base64 payload. */
    public static Bitmap decode(String data) {
        // With no comma, indexOf gives -1, so the substring starts at 0 and the whole string is
        // decoded.
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
