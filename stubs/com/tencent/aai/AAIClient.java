package com.tencent.aai;

import android.content.Context;

import com.tencent.aai.audio.AudioRecordDataSource;
import com.tencent.aai.auth.LocalCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Tencent speech SDK's client (the SDK and its cloud service are not served).
 * It records from the request's microphone source until stopped, then recognizes the recording
 * with Debian's pocketsphinx: each utterance is a segment, and their text the final result.
 */
public class AAIClient {
    private final Context context;
    /** A stop waits for the session it was sent for, even one not begun yet; a cancel drops it. */
    private volatile boolean stopped;
    /** Each cancel ends the sessions begun before it. */
    private final AtomicInteger cancels = new AtomicInteger();

    public AAIClient(Context context, int appId, int projectId, String secretId, LocalCredentialProvider credentialProvider) {
        this.context = context;
    }

    /** Runs the whole session on the calling thread. */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                    AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration) {
        int cancelsAtStart = cancels.get();
        AudioRecordDataSource source = request.getDataSource();
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        try {
            source.start();
        } catch (RuntimeException e) {
            resultListener.onFailure(request, new ClientException(e.getMessage()), null, e.getMessage());
            return;
        }
        stateListener.onStartRecord(request);
        short[] buffer = new short[1280];
        while (!stopped && cancels.get() == cancelsAtStart) {
            int read = source.read(buffer);
            if (read <= 0) {
                Thread.yield();
                continue;
            }
            stateListener.onNextAudioData(buffer, read);
            ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(buffer, 0, read);
            recorded.write(bytes.array(), 0, read * 2);
        }
        source.stop();
        if (cancels.get() != cancelsAtStart) {
            return;
        }
        stopped = false;
        stateListener.onStopRecord(request);
        try {
            String voiceId = UUID.randomUUID().toString();
            List<String> utterances = recognize(recorded.toByteArray());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < utterances.size(); i++) {
                resultListener.onSegmentSuccess(request, new AudioRecognizeResult(voiceId, utterances.get(i)), i);
                text.append(i == 0 ? "" : " ").append(utterances.get(i));
            }
            resultListener.onSuccess(request, text.toString());
        } catch (Exception e) {
            resultListener.onFailure(request, new ClientException(e.getMessage()), null, e.getMessage());
        }
    }

    /** Ends recording; the recording is then recognized. */
    public void stopAudioRecognize() {
        stopped = true;
    }

    /** Ends the running recording without results; a session begun after it is left alone. */
    public void cancelAudioRecognize() {
        stopped = false;
        cancels.incrementAndGet();
    }

    /** pocketsphinx reads raw 16 kHz mono little-endian PCM and prints one line per utterance. */
    private List<String> recognize(byte[] pcm) throws Exception {
        File raw = File.createTempFile("speech", ".raw", context.getCacheDir());
        try {
            try (FileOutputStream out = new FileOutputStream(raw)) {
                out.write(pcm);
            }
            Process decoder = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> utterances = new ArrayList<>();
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(decoder.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) utterances.add(line.trim());
                }
            }
            if (decoder.waitFor() != 0) {
                throw new IllegalStateException("pocketsphinx failed with exit code " + decoder.exitValue());
            }
            return utterances;
        } finally {
            raw.delete();
        }
    }
}
