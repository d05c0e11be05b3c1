/*
 * Implements the speech SDK's recording-state callback interface. Every method body is empty, so
 * record start and stop, audio buffers, volume, decibel and silence-timeout notifications have no
 * effect.
 */
package com.solmelia.qcloudrealtime;

import android.content.Context;

import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeRequest;

public class AudioStateListener implements AudioRecognizeStateListener {

    private Context context;

    public AudioStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStartRecord(AudioRecognizeRequest audioRecognizeRequest) {
        // 录音开始回调
    }

    @Override
    public void onNextAudioData(short[] audioData, int readBufferSize) {

    }

    @Override
    public void onStopRecord(AudioRecognizeRequest audioRecognizeRequest) {
        // 录音结束回调
    }

    @Override
    public void onVoiceVolume(AudioRecognizeRequest audioRecognizeRequest, int volume) {

    }

    @Override
    public void onVoiceDb(float db) {

    }

    /**
     * Unlike the other callbacks, this one takes no request argument, and it does nothing.
     */
    @Override
    public void onSilentDetectTimeOut() {

    }
}
