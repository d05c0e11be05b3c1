/*
 * Exposes text recognition to JavaScript as the native module Ocr. recognize opens an image from a
 * URI string and runs the ML Kit Latin text recognizer on it. It resolves the promise with an
 * array of text blocks whose boxes are scaled from image pixels to a width given by the caller. An
 * image that cannot be opened rejects with IMAGE_ERROR, and a recognition failure rejects with
 * OCR_ERROR. The recognizer is closed once the task completes either way.
 */
package com.solmelia.ocr;

import android.graphics.Rect;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;

public class MlKitOcrModule extends ReactContextBaseJavaModule {
    public MlKitOcrModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Ocr";
    }

    @ReactMethod
    public void recognize(String imagePath, double realWidth, Promise promise) {
        InputImage image;
        try {
            // imagePath is parsed as a URI, and a failure to open it rejects the promise before
            // any recognizer is created.
            image = InputImage.fromFilePath(getReactApplicationContext(), Uri.parse(imagePath));
        } catch(IOException e) {
            promise.reject("IMAGE_ERROR", "图片路径无效: " + e.getMessage());
            return;
        }
        float imageWidth = image.getWidth();
        // Scale from image pixels to the caller's width: realWidth 360 on a 1080-pixel-wide image
        // gives about 0.333, so a box with left 300 maps to 100.
        float ratio = (float)(realWidth / imageWidth);

        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Task<Text> task = recognizer.process(image);
        // The listeners run after the asynchronous task finishes, so either the success listener
        // or the failure listener settles the promise.
        task.addOnSuccessListener(text -> {
                    WritableArray blocksArr = Arguments.createArray();
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        String blockText = block.getText().trim(); // 去除首尾空格

                        // 过滤空字符串
                        if (blockText.isEmpty()) {
                            continue;
                        }

                        Rect rect = block.getBoundingBox();
                        if (rect == null) {
                            // boundingBox 为 null，跳过
                            continue;
                        }

                        // 转换为 int 类型，屏幕像素
                        int top = Math.round(ratio*rect.top);
                        // Each value is scaled and rounded on its own, so left plus width can
                        // differ by one from the scaled and rounded right edge.
                        int height = Math.round(ratio*rect.height());
                        int left = Math.round(ratio*rect.left);
                        int width = Math.round(ratio*rect.width());

                        WritableMap blockMap = Arguments.createMap();
                        blockMap.putString("text", blockText);
                        blockMap.putInt("left", left);
                        blockMap.putInt("top", top);
                        blockMap.putInt("height", height);
                        blockMap.putInt("width", width);
                        // Blocks keep the recognizer's order, and skipped empty or unboxed blocks
                        // leave no gaps in the array.
                        blocksArr.pushMap(blockMap);
                    }
                    promise.resolve(blocksArr);
                })
                .addOnFailureListener(e -> {
                    promise.reject("OCR_ERROR", e.toString());
                })
                .addOnCompleteListener(completedTask -> {
                    // Runs after both success and failure, and each call to recognize creates and
                    // closes its own client.
                    recognizer.close();
                });
    }
}
