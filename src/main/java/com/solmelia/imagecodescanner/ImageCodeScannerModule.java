/*
 * Exposes a promise-based method to JavaScript that reads a QR code from an image at a URL. After
 * a synchronous check for an empty URL, a new background thread downloads the image by HTTP GET,
 * decodes it at half size, and hands it to an ML Kit scanner limited to QR codes. The scan is
 * asynchronous, so that thread blocks on a lock until a listener signals or ten seconds pass. The
 * bitmap is then recycled and the promise resolves with the first code's text, or null when none
 * was read.
 */
package com.solmelia.imagecodescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@ReactModule(name = ImageCodeScannerModule.NAME)
public class ImageCodeScannerModule extends ReactContextBaseJavaModule {
    public static final String NAME = "ImageCodeScanner";

    public ImageCodeScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void scanQRCodeFromUrl(String imageUrl, Promise promise) {
        // Rejected before any thread is started, so a bad argument fails at once.
        if (imageUrl == null || imageUrl.isEmpty()) {
            promise.reject("INVALID_URL", "Image URL cannot be empty");
            return;
        }

        // 在后台线程中执行耗时操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions thrown during download, such as a malformed URL, a timeout or a
                // non-200 status, land in the catch below as SCAN_ERROR rather than
                // DOWNLOAD_FAILED.
                try {
                    // 1. 下载图片
                    Bitmap bitmap = downloadImage(imageUrl);
                    // A null bitmap means the response body could not be decoded as an image.
                    if (bitmap == null) {
                        promise.reject("DOWNLOAD_FAILED", "Failed to download image from URL: " + imageUrl);
                        return;
                    }

                    // 2. 扫描二维码
                    String result = scanQRCode(bitmap);

                    // 3. 清理资源
                    if (!bitmap.isRecycled()) {
                        // Safe to free here because scanQRCode only returns after the scan has
                        // finished or timed out.
                        bitmap.recycle();
                    }

                    // 4. 返回结果
                    if (result != null && !result.isEmpty()) {
                        promise.resolve(result);
                    } else {
                        // JavaScript gets null alike for no code found, an empty value, a scan
                        // failure or a timeout.
                        promise.resolve(null); // 未找到二维码，返回 null
                    }
                } catch (Exception e) {
                    promise.reject("SCAN_ERROR", "Error scanning QR code: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * 从 URL 下载图片
     */
    private Bitmap downloadImage(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000); // 15秒超时
            connection.setReadTimeout(15000);
            connection.connect();

            // Any status other than 200 throws, including other 2xx codes.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP error: " + responseCode);
            }

            inputStream = connection.getInputStream();

            // 解码图片，使用 inSampleSize 避免 OOM
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 4000 by 3000 image decodes to 2000 by
            // 1500, a quarter of the pixels.
            options.inSampleSize = 2; // 缩小一半尺寸加快处理
            // The stream is read fully here, before the finally block closes it.
            return BitmapFactory.decodeStream(inputStream, null, options);

        } finally {
            // Runs whether decoding succeeded or threw, closing the stream before disconnecting.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 使用 ML Kit 扫描二维码
     */
    private String scanQRCode(Bitmap bitmap) {
        try {
            // 1. 配置二维码扫描选项
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();

            // 2. 创建扫描器
            BarcodeScanner scanner = BarcodeScanning.getClient(options);

            // 3. 准备输入图像
            InputImage image = InputImage.fromBitmap(bitmap, 0);

            // 4. 同步等待扫描结果（在后台线程中）
            final String[] result = {null};
            // The lambdas can only capture effectively final variables, so one-element arrays
            // carry the result and the done flag out of the listeners.
            final Object lock = new Object();
            // Set with the notify, so a listener that runs before the wait is not missed.
            final boolean[] done = {false};

            // 使用 Task 的回调方式，但我们需要同步等待
            scanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // When several QR codes are found, only the first in the returned list is
                        // used.
                        if (barcodes != null && !barcodes.isEmpty()) {
                            Barcode barcode = barcodes.get(0);
                            // 优先使用 getDisplayValue()，如果为空则使用 getRawValue()
                            String displayValue = barcode.getDisplayValue();
                            if (displayValue != null && !displayValue.isEmpty()) {
                                result[0] = displayValue;
                            } else {
                                result[0] = barcode.getRawValue();
                            }
                        }
                        // 通知等待线程
                        synchronized (lock) {
                            // Setting the flag inside the lock, before notify, makes the write to
                            // result visible to the waiting thread once it reacquires the lock.
                            done[0] = true;
                            lock.notify();
                        }
                        // Each listener closes the scanner itself, since the scanner must outlive
                        // this method's wait until the task completes.
                        scanner.close();
                    })
                    .addOnFailureListener(e -> {
                        // 扫描失败，返回 null
                        synchronized (lock) {
                            done[0] = true;
                            lock.notify();
                        }
                        scanner.close();
                    });

            // 等待扫描完成（最多等待 10 秒）
            synchronized (lock) {
                if (!done[0]) {
                    // The listeners are registered without an executor, so the Tasks API runs them
                    // on the main thread; this wait must therefore happen off the main thread or
                    // they cannot run until the timeout.
                    lock.wait(10000);
                }
            }

            // After a timeout with no signal, this is still null.
            return result[0];

        } catch (Exception e) {
            // Any exception here, including an interrupted wait, is swallowed and reported to the
            // caller as no code found.
            e.printStackTrace();
            return null;
        }
    }
}
