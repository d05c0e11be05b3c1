package com.google.mlkit.vision.text.latin;

/** Stand-in for ML Kit's Latin TextRecognizerOptions (ML Kit needs a device): tesseract's English. */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    public final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }
}
