/*
 * Tests the JGCanvas module, which keeps offscreen canvases by string id. A canvas is created,
 * drawn on with option maps, exported as base64, as a file or as an album entry, and finally
 * destroyed, after which its id is unknown. Results come back through value() and failures as
 * error codes; export decodes the data URL from toBase64 so that pixels can be checked.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JGCanvasTest {
    private JsHost host;

    @Before
    public void setUp() {
        host = new JsHost();
    }

    private JsHost.Reply canvas(String method, Object... args) {
        return host.call("JGCanvas", method, args);
    }

    private Bitmap export(String id, String format) {
        // toBase64 answers a map whose data entry is a full data URL.
        JsHost.Reply reply = canvas("toBase64", id, Map.of("format", format));
        return TestImages.decode(((ReadableMap) reply.value()).getString("data"));
    }

    /** An image as a picker hands it on: a file:// URI of over 100 characters. */
    private String fileUri(Bitmap image) throws IOException {
        File file = new File(host.app.getCacheDir(), "rn_image_picker_lib_temp_0f8fad5b-d9cb-469f-a165-70867728950e.png");
        Files.write(file.toPath(), TestImages.png(image));
        return "file://" + file.getPath();
    }

    @Test
    public void drawsEveryShapeAndExports() throws IOException {
        // createCanvas answers true and fills the whole canvas with the given background.
        assertEquals(true, canvas("createCanvas", "c", 100, 80, Map.of("backgroundColor", "#ffffff")).value());
        canvas("drawRect", "c", Map.of("x", 10, "y", 10, "width", 30, "height", 20, "fillColor", "#ff0000"));
        canvas("drawCircle", "c", Map.of("x", 70, "y", 20, "radius", 8, "fillColor", "#00ff00"));
        canvas("drawLine", "c", Map.of("x1", 0, "y1", 60, "x2", 100, "y2", 60, "color", "#0000ff", "strokeWidth", 4));
        canvas("drawImage", "c", Map.of("source", TestImages.dataUri(TestImages.solid(4, 4, Color.YELLOW)), "x", 80, "y", 70, "width", 10, "height", 10));
        canvas("drawText", "c", Map.of("text", "Hi", "x", 50, "y", 40, "fontSize", 16, "fontFamily", "PingFangSC-Regular"));
        // The same drawImage call accepts a file URI as well as the data URL used above.
        canvas("drawImage", "c", Map.of("source", fileUri(TestImages.solid(4, 4, Color.RED)), "x", 0, "y", 70, "width", 8, "height", 8));

        Bitmap image = export("c", "png");
        // The red rectangle spans 10 to 40 by 10 to 30, so (25, 20) is inside it.
        assertEquals(Color.RED, image.getPixel(25, 20));
        assertEquals(Color.GREEN, image.getPixel(70, 20));
        // The 4-wide line along y 60 covers (50, 60); (85, 75) is inside the yellow image, scaled
        // to 10 by 10 at (80, 70).
        assertEquals(Color.BLUE, image.getPixel(50, 60));
        assertEquals(Color.YELLOW, image.getPixel(85, 75));
        // The file-URI image, 8 by 8 at (0, 70), covers (4, 74).
        assertEquals(Color.RED, image.getPixel(4, 74));
        assertEquals(Color.WHITE, image.getPixel(5, 5));
        assertTrue("text drawn below its top y", TestImages.marked(image, 50, 40, 75, 58));

        ReadableMap size = (ReadableMap) canvas("getCanvasSize", "c").value();
        assertEquals(100, size.getInt("width"));
        assertEquals(80, size.getInt("height"));

        File file = new File(host.app.getCacheDir(), "out.png");
        // toFile answers a map whose path entry points at the written image.
        ReadableMap written = (ReadableMap) canvas("toFile", "c", Map.of("path", file.getPath())).value();
        Bitmap read = BitmapFactory.decodeFile(written.getString("path"));
        assertEquals(Color.RED, read.getPixel(25, 20));

        // clear with a backgroundColor repaints the canvas with it; with an empty map the canvas
        // becomes fully transparent.
        canvas("clear", "c", Map.of("backgroundColor", "#000000"));
        assertEquals(Color.BLACK, export("c", "png").getPixel(25, 20));
        canvas("clear", "c", Map.of());
        assertEquals(Color.TRANSPARENT, export("c", "png").getPixel(25, 20));

        assertEquals(true, canvas("destroy", "c").value());
        assertEquals("CANVAS_NOT_FOUND", canvas("getCanvasSize", "c").code());
    }

    @Test
    public void jpegExportIsLabelledJpegInAnyCase() {
        canvas("createCanvas", "c", 20, 10, Map.of());
        // Upper-case JPG still gives an image/jpeg data URL, and the separate base64 entry decodes
        // to the same 20-wide image.
        ReadableMap result = (ReadableMap) canvas("toBase64", "c", Map.of("format", "JPG")).value();
        assertTrue(result.getString("data").startsWith("data:image/jpeg;base64,"));
        assertEquals(20, TestImages.decode(result.getString("base64")).getWidth());
    }

    @Test
    public void measuresText() {
        ReadableMap one = (ReadableMap) canvas("measureText", "W", Map.of("fontSize", 20)).value();
        ReadableMap three = (ReadableMap) canvas("measureText", "WWW", Map.of("fontSize", 20, "fontFamily", "PingFangSC-Regular")).value();
        // Sizes come back as integer pixels. A height that reaches the font size, and a width that
        // more than doubles for three characters, show that both the font size and the text were
        // applied.
        assertTrue(one.getInt("width") > 5 && one.getInt("height") >= 20);
        assertTrue(three.getInt("width") > 2 * one.getInt("width"));
    }

    @Test
    public void cropsAnImageAndFailsOutsideIt() throws IOException {
        String source = TestImages.dataUri(TestImages.solid(50, 40, Color.RED));
        // cropImage answers the path of a file it wrote.
        String path = (String) canvas("cropImage", source, Map.of("x", 30, "y", 10, "width", 40, "height", 10)).value();
        Bitmap cropped = BitmapFactory.decodeFile(path);
        // A crop that runs past the right edge is clipped: x 30 plus width 40 exceeds 50, leaving
        // 50 - 30 = 20 columns.
        assertEquals(20, cropped.getWidth());
        assertEquals(10, cropped.getHeight());
        path = (String) canvas("cropImage", fileUri(TestImages.solid(50, 40, Color.RED)), Map.of("x", 0, "y", 0, "width", 10, "height", 10)).value();
        assertEquals(10, BitmapFactory.decodeFile(path).getWidth());
        path = (String) canvas("cropImage", source, Map.of("x", 0, "y", 0, "width", 50, "height", 40)).value();
        assertEquals(50, BitmapFactory.decodeFile(path).getWidth());
        // A crop starting at x 60, outside the 50-wide image, fails with CROP_ERROR.
        assertEquals("CROP_ERROR", canvas("cropImage", source, Map.of("x", 60, "y", 0, "width", 10, "height", 10)).code());
    }

    @Test
    public void savesToTheAlbum() {
        canvas("createCanvas", "c", 10, 10, Map.of("backgroundColor", "red"));
        // saveToAlbum answers the display name given to the new MediaStore row; a jpeg format
        // yields a .jpg name.
        String name = (String) canvas("saveToAlbum", "c", Map.of("format", "jpeg")).value();
        assertTrue(name.endsWith(".jpg"));
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(0));
        }
    }

    @Test
    public void parsesEveryColorForm() {
        // Short #rgb, four-digit #rgba with alpha last, rgb(), rgba() with a 0 to 1 alpha, and
        // colour names are all accepted; text that parses as none of them gives opaque black.
        Object[][] cases = {
                {"#f00", Color.RED}, {"#00f8", Color.argb(0x88, 0, 0, 0xff)}, {"rgb(0, 255, 0)", Color.GREEN},
                {"rgba(255, 0, 0, 0.5)", Color.argb(127, 255, 0, 0)}, {"blue", Color.BLUE}, {"nonsense", Color.BLACK},
        };
        for (Object[] c : cases) {
            // Reusing id c for each case expects the new canvas to replace the previous one.
            canvas("createCanvas", "c", 2, 2, Map.of("backgroundColor", c[0]));
            Bitmap image = export("c", "png");
            int expected = (Integer) c[1];
            // Alpha is compared within 1, so rgba alpha 0.5 may give 127 or 128 (0.5 × 255 =
            // 127.5). Colour channels are compared only for opaque cases, since translucent pixels
            // can lose precision when stored.
            assertEquals((String) c[0], Color.alpha(expected), Color.alpha(image.getPixel(0, 0)), 1);
            if (Color.alpha(expected) == 255) assertEquals((String) c[0], expected, image.getPixel(0, 0));
        }
    }

    @Test
    public void rejectsUnknownCanvasAndMissingOptions() {
        assertEquals("CANVAS_NOT_FOUND", canvas("drawRect", "none", Map.of()).code());
        canvas("createCanvas", "c", 10, 10, Map.of());
        // drawLine with only coordinates and drawText with only text and position each fail with
        // their own code when given no styling options.
        assertEquals("DRAW_LINE_ERROR", canvas("drawLine", "c", Map.of("x1", 0, "y1", 0, "x2", 5, "y2", 5)).code());
        assertEquals("DRAW_TEXT_ERROR", canvas("drawText", "c", Map.of("text", "a", "x", 0, "y", 0)).code());
    }
}
