package com.tencent.aai.model;

/** Stand-in for the Tencent speech SDK's result (the SDK is not served): one recognized segment. */
public class AudioRecognizeResult {
    private final String voiceId;
    private final String text;

    public AudioRecognizeResult(String voiceId, String text) {
        this.voiceId = voiceId;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public String getMessage() {
        return "";
    }
}
