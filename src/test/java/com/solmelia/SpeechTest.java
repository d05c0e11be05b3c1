/*
 * Drives the speech module through JsHost as JavaScript would and checks its answers and emitted
 * events. Events are told apart by the integer mode in their data map. The microphone is fed
 * synthesized speech through Robolectric's AudioRecord source, while codec, player and permission
 * behaviour come from Robolectric shadows. Each test gets a fresh host in setUp, and tests
 * configure before starting a session.
 */
package com.solmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Real-time speech: configuration, a recognition session from spoken sound, the recording, playback, permission. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private JsHost host;

    @Before
    public void setUp() {
        host = new JsHost();
    }

    /**
     * Every speech call targets one module by its JS name.
     */
    private JsHost.Reply speech(String method, Object... args) {
        return host.call("QCloudRealTime", method, args);
    }

    private void configure() {
        // A first valid configuration is expected to resolve true.
        assertEquals(true, speech("initWithConfig", Map.of("projectId", 0, "appId", "1300000000", "secretId", "id", "secretKey", "key")).value());
    }

    private List<ReadableMap> events(int mode) {
        // The event data is the second recorded argument. Only those whose mode equals the given
        // number are kept, in emission order.
        return host.events.stream().map(e -> (ReadableMap) e[1]).filter(e -> e.getInt("mode") == mode).collect(Collectors.toList());
    }

    /** The microphone hears the given 16 kHz mono PCM once, in real time, then nothing more. */
    private ShortBuffer microphone(byte[] pcm) {
        // The raw bytes are read as little-endian 16-bit samples, so n bytes give n/2 samples.
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Once the buffer runs out, each read returns 0 samples instead of an error.
                int count = Math.min(size, samples.remaining());
                samples.get(buffer, offset, count);
                try {
                    // At 16 kHz, 16 samples last 1 ms, so a read of 3200 samples sleeps 200 ms,
                    // pacing input like a live microphone.
                    Thread.sleep(count / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return count;
            }
        });
        // Returned so tests can wait until hasRemaining is false, meaning all the sound was read.
        return samples;
    }

    private static byte[] spoken(String text) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        File raw = File.createTempFile("speech", ".raw");
        // Needs the speech synthesizer and the audio converter on the PATH. A non-zero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-w", wav.getPath(), text).start().waitFor());
        // Converts to headerless 16 kHz mono signed 16-bit samples with dithering off, padded with
        // half a second of silence on each side.
        assertEquals(0, new ProcessBuilder("sox", "-D", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer",
                "-t", "raw", raw.getPath(), "pad", "0.5", "0.5").start().waitFor());
        return Files.readAllBytes(raw.toPath());
    }

    @Test
    public void configuresOnce() {
        configure();
        // A second initWithConfig, here with an empty appId, answers false.
        assertEquals(false, speech("initWithConfig", Map.of("projectId", 0, "appId", "", "secretId", "id", "secretKey", "key")).value());
    }

    @Test
    public void recognizesSpeechAndSavesTheRecording() throws Exception {
        // The encoder shadow copies input to output unchanged, so the saved recording has content
        // without a real codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShortBuffer heard = microphone(spoken("hello world. open the door."));
        configure();
        speech("start");
        host.await(() -> !events(4).isEmpty());
        // A second start while the first session runs; the test then expects a second mode 4
        // event.
        speech("start");
        host.await(() -> !heard.hasRemaining() && events(4).size() == 2);
        speech("stop");
        // stop must lead to both a mode 2 and a mode 7 event.
        host.await(() -> !events(2).isEmpty() && !events(7).isEmpty());

        assertEquals(1, events(5).size());
        assertEquals(1, events(7).size());
        String text = events(2).get(0).getString("recognizedText");
        assertFalse(text.isEmpty());
        // The final text must equal the mode 1 texts joined by spaces, in order.
        assertEquals(text, events(1).stream().map(e -> e.getString("text")).collect(Collectors.joining(" ")));
        String path = events(7).get(0).getString("filePath");
        assertTrue(path.startsWith("file://") && path.endsWith(".m4a"));
        assertTrue(new File(path.substring(7)).length() > 0);
        assertFalse(new File(path.substring(7).replace(".m4a", ".pcm")).exists());
    }

    @Test
    public void destroyEndsASessionWithoutResults() throws Exception {
        ShortBuffer heard = microphone(spoken("hello"));
        configure();
        speech("start");
        host.await(() -> !heard.hasRemaining() && !events(4).isEmpty());
        speech("destroy");
        // Gives background work 1.5 s to emit anything late before the check.
        Thread.sleep(1500);
        host.idle();
        assertTrue(events(1).isEmpty() && events(2).isEmpty() && events(5).isEmpty());
    }

    @Test
    public void playsPausesAndStopsARecording() {
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> {
            // EMULATE makes calls in an invalid state move the shadow into an error state instead
            // of throwing.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player.set(shadow);
        });
        String path = new File(host.app.getFilesDir(), "take.m4a").getPath();
        // 5000 ms of media with no preparation delay, so the later 6 s idle lets playback
        // complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        speech("playAudio", path);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        speech("pauseAudio");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.get().getState());
        speech("stopAudio");
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
        speech("playAudio", path);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // After completion the player has reached END, the released state.
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
        // Pausing after playback ended must not throw.
        speech("pauseAudio");
    }

    @Test
    public void checksAndRequestsTheMicrophonePermission() {
        assertEquals(false, speech("microphonePermission").value());
        // Posted before the request, so the idle inside call delivers a denial to the request that
        // is then pending. The request code is read when the task runs, after the request was
        // made.
        new Handler(Looper.getMainLooper()).post(() -> host.activity.onRequestPermissionsResult(
                shadowOf(host.activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(false, speech("requestMicrophonePermission").value());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, speech("microphonePermission").value());
        // Once granted, the check and the request both answer true.
        assertEquals(true, speech("requestMicrophonePermission").value());
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.context.onHostDestroy();
        // With the permission denied again and the context destroyed, there is no current
        // activity, and the request answers false.
        assertEquals(false, speech("requestMicrophonePermission").value());
    }
}
