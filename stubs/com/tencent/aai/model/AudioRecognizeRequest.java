package com.tencent.aai.model;

import com.tencent.aai.audio.AudioRecordDataSource;

/**
 * Stand-in for the Tencent speech SDK's request (the SDK is not served): where the audio comes
 * from, and the service options, which the local recognizer does not use.
 */
public class AudioRecognizeRequest {
    private final AudioRecordDataSource dataSource;

    private AudioRecognizeRequest(AudioRecordDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public AudioRecordDataSource getDataSource() {
        return dataSource;
    }

    public static class Builder {
        private AudioRecordDataSource dataSource;

        public Builder pcmAudioDataSource(AudioRecordDataSource source) {
            dataSource = source;
            return this;
        }

        /**
         * This setter and the others below, except pcmAudioDataSource, ignore their argument,
         * where the speech SDK passes such options on to its service.
         */
        public Builder setEngineModelType(String engine) {
            return this;
        }

        public Builder setFilterDirty(int value) {
            return this;
        }

        public Builder setFilterModal(int value) {
            return this;
        }

        public Builder setFilterPunc(int value) {
            return this;
        }

        public Builder setConvert_num_mode(int value) {
            return this;
        }

        public Builder setVadSilenceTime(int millis) {
            return this;
        }

        public Builder setNeedvad(int value) {
            return this;
        }

        public Builder setHotWordId(String id) {
            return this;
        }

        public Builder setWordInfo(int value) {
            return this;
        }

        public Builder setCustomizationId(String id) {
            return this;
        }

        public AudioRecognizeRequest build() {
            return new AudioRecognizeRequest(dataSource);
        }
    }
}
