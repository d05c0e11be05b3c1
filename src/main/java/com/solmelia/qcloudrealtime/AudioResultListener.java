/*
 * Implements the speech SDK's recognition-result callback interface with every method body empty.
 * Slice, segment, final success and failure notifications reach this class and cause no effect.
 */
package com.solmelia.qcloudrealtime;

import android.content.Context;

import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

public class AudioResultListener implements AudioRecognizeResultListener {

    private Context context;

    /**
     * Keeps the context passed in; none of the callbacks below read it.
     */
    public AudioResultListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSliceSuccess(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResult audioRecognizeResult, int seqId) {

    }

    @Override
    public void onSegmentSuccess(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResult audioRecognizeResult, int seqId) {

    }

    @Override
    public void onSuccess(AudioRecognizeRequest audioRecognizeRequest, String outputMessage) {

    }

    /**
     * Receives the request, a client-side exception, a server-side exception and a response
     * string, and does nothing with them.
     */
    @Override
    public void onFailure(AudioRecognizeRequest audioRecognizeRequest, ClientException clientException, ServerException serverException, String response) {

    }
}
