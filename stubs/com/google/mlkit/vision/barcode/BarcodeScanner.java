package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's BarcodeScanner (ML Kit needs a device): ZXing decodes the image's pixels.
 * Only QR codes are known to it.
 */
public class BarcodeScanner {
    /** Recognition runs off the caller's thread; the Task's listeners run on the main thread. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            Bitmap bitmap = image.getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
            // Only a QR entry leads to decoding, so unset formats or FORMAT_ALL_FORMATS find
            // nothing, unlike ML Kit; at most one code is returned.
            for (int format : options.formats) {
                if (format != Barcode.FORMAT_QR_CODE) continue;
                try {
                    return Collections.singletonList(new Barcode(new MultiFormatReader().decode(binary, hints).getText()));
                } catch (NotFoundException e) {
                    break;
                }
            }
            return Collections.<Barcode>emptyList();
        });
    }

    /**
     * A no-op, unlike ML Kit's close, which releases the scanner.
     */
    public void close() {
    }
}
