package com.tencent.aai.model;

/**
 * Stand-in for the Tencent speech SDK's session settings (the SDK is not served). The stand-in
 * records until it is stopped, so silence detection and volume callbacks are taken, not used.
 */
public class AudioRecognizeConfiguration {
    private AudioRecognizeConfiguration() {
    }

    public static class Builder {
        public Builder setSilentDetectTimeOut(boolean value) {
            return this;
        }

        public Builder setSilentDetectTimeOutAutoStop(boolean value) {
            return this;
        }

        public Builder audioFlowSilenceTimeOut(int millis) {
            return this;
        }

        public Builder minVolumeCallbackTime(int millis) {
            return this;
        }

        public Builder isCompress(boolean value) {
            return this;
        }

        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration();
        }
    }
}
