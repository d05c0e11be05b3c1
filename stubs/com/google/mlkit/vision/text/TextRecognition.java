package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Stand-in for ML Kit's TextRecognition (ML Kit needs a device). */
public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options.language);
    }
}
