/*
 * Downloads images over HTTP on a pool of four threads and resizes bitmaps. loadImageFromURL opens
 * a connection with 15-second timeouts, requires HTTP 200 and decodes the body as ARGB_8888. It
 * reports either the bitmap or null for each caught failure through notifyListener, which posts
 * the callback to the main looper so listeners always run on the main thread. resizeBitmap scales
 * to exact target dimensions with a matrix and recycles the source when a new bitmap is produced.
 */
package com.solmelia.tencentmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 腾讯地图工具类
 * 提供通用的地图相关功能
 */
public class TencentMapUtils {
    private static final String TAG = "TencentMapUtils";

    // 线程池用于网络请求
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);

    // 主线程Handler
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 图片加载回调接口
     */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * 从URL异步加载图片
     *
     * @param imageUrl 图片URL
     * @param listener 加载完成回调
     */
    public static void loadImageFromURL(String imageUrl, ImageLoadListener listener) {
        // For a null or empty URL, or a null listener, nothing is queued and no callback ever
        // fires.
        if (imageUrl == null || imageUrl.isEmpty() || listener == null) {
            return;
        }

        executorService.execute(() -> {
            InputStream inputStream = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Both limits are in milliseconds, so a stalled connect or read fails after 15
                // seconds with an IOException and is reported as null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "TencentMap-Android");
                connection.connect();

                inputStream = connection.getInputStream();

                int responseCode = connection.getResponseCode();
                // Any status other than 200 is reported to the listener as a null bitmap.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + responseCode);
                    notifyListener(listener, null);
                    return;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 uses four bytes per pixel, so a 1000x1000 image needs about 4 MB.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // decodeStream returns null when the body is not a decodable image, which is
                // handled just below.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                if (bitmap == null) {
                    Log.e(TAG, "Failed to decode bitmap from stream");
                    notifyListener(listener, null);
                    return;
                }

                notifyListener(listener, bitmap);

            } catch (IOException e) {
                Log.e(TAG, "Error loading image from URL: " + imageUrl, e);
                notifyListener(listener, null);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory while loading image: " + imageUrl, e);
                // Requests a collection, then still reports failure to the listener.
                System.gc();
                notifyListener(listener, null);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error while loading image: " + imageUrl, e);
                notifyListener(listener, null);
            } finally {
                // Runs on every path, including the early returns after an error callback, so the
                // stream and connection are always released.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing input stream", e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static void notifyListener(ImageLoadListener listener, Bitmap bitmap) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onImageLoaded(bitmap);
            }
        });
    }

    /**
     * 调整Bitmap大小
     *
     * @param bitmap 原始Bitmap
     * @param width 目标宽度
     * @param height 目标高度
     * @return 调整后的Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        try {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            Matrix matrix = new Matrix();
            // The scales are computed independently, so the aspect ratio is not kept. For example,
            // 200x100 to 50x50 gives 0.25 and 0.5.
            float scaleWidth = ((float) width) / originalWidth;
            float scaleHeight = ((float) height) / originalHeight;
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    originalWidth, originalHeight, matrix, true);

            // createBitmap can return the source itself when scaling changes nothing, and
            // recycling it then would destroy the result.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }

            return resizedBitmap;
        } catch (OutOfMemoryError | Exception e) {
            // On any error the original bitmap is returned still usable, because recycle runs only
            // after a successful scale.
            return bitmap;
        }
    }

    /**
     * 计算按比例缩放后的尺寸
     *
     * @param originalWidth 原始宽度
     * @param originalHeight 原始高度
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 缩放后的宽高数组 [width, height]
     */
    private static int[] calculateAspectRatio(int originalWidth, int originalHeight,
                                            int maxWidth, int maxHeight) {
        float widthRatio = (float) maxWidth / originalWidth;
        float heightRatio = (float) maxHeight / originalHeight;
        float ratio = Math.min(widthRatio, heightRatio);

        return new int[]{
            Math.round(originalWidth * ratio),
            Math.round(originalHeight * ratio)
        };
    }
}
