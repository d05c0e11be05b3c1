package com.google.mlkit.vision.barcode.common;

/** Stand-in for ML Kit's Barcode (ML Kit needs a device): one decoded code and its text. */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String value;

    public Barcode(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return value;
    }

    public String getRawValue() {
        return value;
    }
}
