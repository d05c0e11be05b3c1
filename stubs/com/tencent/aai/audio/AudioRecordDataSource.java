package com.tencent.aai.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Stand-in for the Tencent speech SDK's microphone source (the SDK is not served): records
 * 16 kHz mono 16-bit PCM with AudioRecord.
 */
public class AudioRecordDataSource {
    public static final int SAMPLE_RATE = 16000;

    private AudioRecord audioRecord;

    public AudioRecordDataSource(boolean saveAudio, Context context) {
    }

    public void start() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2560);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("The microphone could not be opened");
        }
        audioRecord.startRecording();
    }

    /** Reads the next samples; the count read, or a negative error code. */
    public int read(short[] buffer) {
        return audioRecord.read(buffer, 0, buffer.length);
    }

    public void stop() {
        audioRecord.stop();
        audioRecord.release();
    }
}
