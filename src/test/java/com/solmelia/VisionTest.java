/*
 * Exercises two vision modules through JsHost: QR decoding of a PNG served over loopback HTTP, and
 * text recognition of a PNG written to the cache directory. scan starts a fresh server for each
 * call and closes it after the reply returns, so every scan gets its own status and image. Replies
 * are checked either as resolved values or as rejection codes.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** QR scanning from a URL and text recognition from a file. */
@RunWith(RobolectricTestRunner.class)
public class VisionTest {
    private JsHost host;

    @Before
    public void setUp() {
        host = new JsHost();
    }

    private JsHost.Reply scan(int status, Bitmap image) throws Exception {
        // try-with-resources stops the server only after call has waited for the reply.
        try (LocalHttp server = new LocalHttp(status, TestImages.png(image))) {
            return host.call("ImageCodeScanner", "scanQRCodeFromUrl", server.url());
        }
    }

    @Test
    public void scansAQrCodeFromAUrl() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("https://solmelia.example/pay?id=42", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = TestImages.solid(300, 300, Color.WHITE);
        // Cells set in the BitMatrix become black on a white background, giving a scannable 300 by
        // 300 image.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) if (matrix.get(x, y)) code.setPixel(x, y, Color.BLACK);
        assertEquals("https://solmelia.example/pay?id=42", scan(200, code).value());
    }

    @Test
    public void scanAnswersNoCodeEmptyUrlAndHttpErrors() throws Exception {
        // An image without a code resolves with null instead of rejecting.
        JsHost.Reply none = scan(200, TestImages.solid(100, 100, Color.WHITE));
        assertEquals("resolve", none.kind);
        assertNull(none.value());
        // An empty string is rejected with INVALID_URL, and a 500 response with SCAN_ERROR.
        assertEquals("INVALID_URL", host.call("ImageCodeScanner", "scanQRCodeFromUrl", "").code());
        assertEquals("SCAN_ERROR", scan(500, TestImages.solid(10, 10, Color.WHITE)).code());
    }

    @Test
    public void recognizesTextBlocksWithScaledBoxes() throws Exception {
        Bitmap page = TestImages.solid(800, 400, Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        Canvas canvas = new Canvas(page);
        canvas.drawText("HELLO WORLD", 40, 90, paint);
        canvas.drawText("SECOND BLOCK", 420, 340, paint);
        File file = new File(host.app.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The second argument is 400, and the boxes are then checked at half the 800-pixel page
        // size.
        ReadableArray blocks = (ReadableArray) host.call("Ocr", "recognize", "file://" + file.getPath(), 400).value();
        assertEquals(2, blocks.size());
        ReadableMap first = blocks.getMap(0);
        ReadableMap second = blocks.getMap(1);
        assertEquals("HELLO WORLD", first.getString("text"));
        assertEquals("SECOND BLOCK", second.getString("text"));
        // Text drawn at x = 40 is expected near 20, within 3 pixels.
        assertTrue(Math.abs(first.getInt("left") - 20) <= 3);
        // The baseline at 340 with 48-pixel text puts the glyph top near 292, which halves to 146,
        // so top must lie between 146 and 170.
        assertTrue(second.getInt("top") > (340 - 48) / 2 && second.getInt("top") < 340 / 2);
        // At half scale, the first block's width must fall between 100 and 200.
        assertTrue(first.getInt("width") > 100 && first.getInt("width") < 200);
    }

    @Test
    public void rejectsAnImageThatCannotBeOpened() {
        // A file that does not exist rejects with IMAGE_ERROR.
        assertEquals("IMAGE_ERROR", host.call("Ocr", "recognize", "file:///no/such/image.png", 400).code());
    }
}
