/*
 * Tests the CanvasView view manager and module through JsHost. Views are created by tag and drawn
 * with commands that mirror HTML canvas calls. They are read back either by rendering the view
 * into a bitmap or by module calls that answer with YES or NO as the first argument and a result
 * map as the second.
 */
package com.solmelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {
    private JsHost host;

    @Before
    public void setUp() {
        host = new JsHost();
    }

    private Bitmap shown(int tag) {
        // Renders the view as it would draw on screen, at its current laid-out size.
        Bitmap screen = Bitmap.createBitmap(host.view(tag).getWidth(), host.view(tag).getHeight(), Bitmap.Config.ARGB_8888);
        host.view(tag).draw(new Canvas(screen));
        return screen;
    }

    /**
     * Fills an axis-aligned square path from (from, from) to (to, to); with 10 and 30 it covers
     * pixels 10 to 29 on both axes.
     */
    private void square(int tag, int from, int to) {
        host.command(tag, "beginPath");
        host.command(tag, "moveTo", from, from);
        host.command(tag, "lineTo", to, from);
        host.command(tag, "lineTo", to, to);
        host.command(tag, "lineTo", from, to);
        host.command(tag, "closePath");
        host.command(tag, "fill");
    }

    @Test
    public void drawsByCommands() {
        int tag = 11;
        host.createView(tag, "CanvasView", 60, 60);
        host.prop(tag, "backgroundColor", Color.WHITE);
        host.command(tag, "setFillStyle", Color.RED);
        square(tag, 10, 30);
        host.command(tag, "beginPath");
        host.command(tag, "arc", 45, 45, 8, 0, 2 * Math.PI, false);
        host.command(tag, "setFillStyle", Color.BLUE);
        host.command(tag, "fill");
        host.command(tag, "save");
        host.command(tag, "scale", 2, 2);
        host.command(tag, "setStrokeStyle", Color.GREEN);
        host.command(tag, "setLineWidth", 2);
        host.command(tag, "beginPath");
        host.command(tag, "moveTo", 0, 27);
        host.command(tag, "lineTo", 30, 27);
        host.command(tag, "stroke");
        host.command(tag, "restore");
        host.command(tag, "setFont", 10, "bold", "sans-serif");
        host.command(tag, "fillText", "A", 0, 0);

        Bitmap screen = shown(tag);
        // The red square from 10 to 30 holds (20, 20); the blue arc is centred at (45, 45) with
        // radius 8.
        assertEquals(Color.RED, screen.getPixel(20, 20));
        assertEquals(Color.BLUE, screen.getPixel(45, 45));
        // The line at y 27 was drawn under scale 2, so it lands at y 54 with width 4, and its x
        // range of 0 to 30 becomes 0 to 60.
        assertEquals(Color.GREEN, screen.getPixel(50, 54));
        // (40, 20) lies outside every shape, so only the white background shows there.
        assertEquals(Color.WHITE, screen.getPixel(40, 20));
        assertTrue("text drawn", TestImages.marked(screen, 0, 0, 8, 10));

        host.command(tag, "clear");
        // clear removes the drawings but keeps the background colour prop.
        assertEquals(Color.WHITE, shown(tag).getPixel(20, 20));
    }

    @Test
    public void readsBackByTag() {
        int tag = 11;
        host.createView(tag, "CanvasView", 40, 30);
        host.command(tag, "setFillStyle", Color.RED);
        square(tag, 0, 10);

        JsHost.Reply url = host.call("CanvasView", "toDataURL", tag, "image/png", 1.0);
        ReadableMap exported = (ReadableMap) url.args[1];
        // value() is the first callback argument; the second is the map read here.
        assertEquals("YES", url.value());
        assertEquals(40, exported.getInt("width"));
        assertEquals(Color.RED, TestImages.decode(exported.getString("dataURL")).getPixel(5, 5));

        JsHost.Reply read = host.call("CanvasView", "getImageData", tag, 4, 4, 1, 1);
        // Reading one pixel inside the red square gives its channels in RGBA order.
        assertArrayEquals(new Object[]{255, 0, 0, 255}, ((ReadableArray) ((ReadableMap) read.args[1]).getArray("data")).toArrayList().stream().map(v -> ((Number) v).intValue()).toArray());

        assertEquals("YES", host.call("CanvasView", "putImageData", tag, List.of(0, 0, 255, 255, 0, 0, 255, 255), 20, 20, 2, 1).value());
        ReadableMap put = (ReadableMap) host.call("CanvasView", "getImageData", tag, 20, 20, 2, 1).args[1];
        assertEquals(2, put.getInt("width"));
        // Index 6 is the blue channel of the second pixel, since each pixel takes four entries.
        assertEquals(255.0, ((Number) put.getArray("data").toArrayList().get(6)).doubleValue(), 0);

        JsHost.Reply measured = host.call("CanvasView", "measureText", tag, "abc");
        assertTrue(((ReadableMap) measured.args[1]).getDouble("width") > 5);

        // An unknown tag answers NO instead of throwing.
        assertEquals("NO", host.call("CanvasView", "toDataURL", 999, "image/png", 1.0).value());
    }

    @Test
    public void drawsAfterAResizeOrAReattach() {
        int tag = 11;
        host.createView(tag, "CanvasView", 60, 60);
        // Saving before and restoring after a size change, then detaching and reattaching the
        // view, must still leave it able to draw.
        host.command(tag, "save");
        host.view(tag).layout(0, 0, 70, 70);
        host.command(tag, "restore");
        FrameLayout root = new FrameLayout(host.activity);
        host.activity.setContentView(root);
        root.addView(host.view(tag), 70, 70);
        // Idling lets the attach and layout passes run before the next step.
        host.idle();
        root.removeView(host.view(tag));
        root.addView(host.view(tag), 70, 70);
        host.idle();
        host.command(tag, "setFillStyle", Color.RED);
        square(tag, 10, 30);
        assertEquals(Color.RED, shown(tag).getPixel(20, 20));
    }

    @Test
    public void drawsAnImageFromAUrl() throws Exception {
        int tag = 11;
        host.createView(tag, "CanvasView", 60, 60);
        try (LocalHttp server = new LocalHttp(200, TestImages.png(TestImages.solid(40, 20, Color.BLUE)))) {
            // Height 0 with width 30 is expected to keep the image's aspect, giving 20 × 30 / 40 =
            // 15.
            JsHost.Reply reply = host.call("CanvasView", "drawImage", tag, server.url(), 0, 0, 30, 0);
            ReadableMap size = (ReadableMap) reply.args[1];
            assertEquals("YES", reply.value());
            // rWidth reports the source image width of 40, while sHeight is the drawn height.
            assertEquals(40, size.getInt("rWidth"));
            assertEquals(15.0, size.getDouble("sHeight"), 0.01);
            // (20, 10) lies inside the drawn 30 by 15 area.
            assertEquals(Color.BLUE, shown(tag).getPixel(20, 10));
        }
    }

    @Test
    public void readsTheImageSizeOfADataUrl() {
        JsHost.Reply reply = host.call("CanvasView", "getImageSize", TestImages.dataUri(TestImages.solid(7, 3, Color.RED)));
        assertEquals("YES", reply.value());
        assertEquals(7, ((ReadableMap) reply.args[1]).getInt("width"));
        // A data URL whose payload is not an image answers NO, with height 0 in the map.
        JsHost.Reply bad = host.call("CanvasView", "getImageSize", "data:image/png;base64,AAAA");
        assertEquals("NO", bad.value());
        assertEquals(0, ((ReadableMap) bad.args[1]).getInt("height"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void scalesViewCommandsByDensity() {
        int tag = 11;
        host.createView(tag, "CanvasView", 60, 60);
        host.command(tag, "setFillStyle", Color.RED);
        square(tag, 10, 20);
        Bitmap screen = shown(tag);
        assertEquals(Color.RED, screen.getPixel(30, 30));
        assertEquals(Color.WHITE, screen.getPixel(15, 15));
    }
}
