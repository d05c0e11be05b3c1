/*
 * Records speech while a speech-recognition client transcribes it, and exposes the work to
 * JavaScript as a React Native module. initWithConfig must succeed before start does anything: it
 * builds the client and stores the session options. Transcript and recording-state callbacks all
 * emit one "onRecognizerChange" event, told apart by a numeric mode. During recording, raw 16-bit
 * samples go to a .pcm file. When recording stops, a single-thread executor encodes that file to
 * AAC in an .m4a container and emits its path. Cross-thread state is guarded by resMap's lock,
 * writeLock and the volatile isWritingAudio flag.
 */
package com.solmelia.qcloudrealtime;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.tencent.aai.AAIClient;
import com.tencent.aai.audio.AudioRecordDataSource;
import com.tencent.aai.auth.LocalCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QCloudRealTimeModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  private AAIClient aaiClient;
  /**
   * Only initWithConfig sets this, and nothing in this class clears it. After the first successful
   * init, later init calls resolve false and keep the first client.
   */
  private boolean isRecognizing = false;
  /**
   * The option fields below keep these defaults until initWithConfig supplies a key. An empty ID
   * is handed to the request builder unchanged.
   */
  private String hotwordId = "";
  private String customizationId = "";
  private String replaceTextId = "";
  private String engineType = "16k_zh";
  /**
   * Because there is one worker thread, conversions from back-to-back recordings run one at a
   * time, in submission order.
   */
  private ExecutorService executorService = Executors.newSingleThreadExecutor();
  private MediaPlayer mediaPlayer;
  /**
   * This is true from the moment onStartRecord opens the .pcm stream until onStopRecord closes it.
   * It is volatile because waitForFileWriteComplete polls it from the executor thread.
   */
  private volatile boolean isWritingAudio = false;
  /**
   * Guards currentFos, so onStopRecord can never close the stream while onNextAudioData is writing
   * to it.
   */
  private final Object writeLock = new Object();
  private AudioManager audioManager;

  public QCloudRealTimeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public String getName() {
    // JavaScript finds the module under this name in NativeModules.
    return "QCloudRealTime";
  }

  private boolean hasMicrophonePermission() {
    return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  @ReactMethod
  public void microphonePermission(Promise promise) {
    // Resolves only a boolean and never rejects.
    promise.resolve(hasMicrophonePermission());
  }

  @ReactMethod
  public void requestMicrophonePermission(Promise promise) {
    if (hasMicrophonePermission()) {
      promise.resolve(true);
      return;
    }
    // Asked through React Native's activity, which hands the answer to this listener. With no
    // activity in the foreground nothing can be asked, and the answer is false.
    PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
    if (activity == null) {
      promise.resolve(false);
      return;
    }
    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1,
        (requestCode, permissions, grantResults) -> {
          // An empty grantResults, as happens when the request is interrupted, counts as denied.
          promise.resolve(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
          return true;
        });
  }

  /**
   * Maps a seqId (as a string) to that sentence's latest text. Insertion order is kept, so a
   * repeated seqId replaces its text without moving. Example: seq 0 gives "hel" and then "hello",
   * then seq 1 gives "wor"; the transcript reads "hellowor".
   */
  LinkedHashMap<String, String> resMap = new LinkedHashMap<>();

  /**
   * Concatenates the values in map order with no separator, so an empty map gives "". The
   * parameter shadows the field, and callers must hold resMap's lock while it iterates.
   */
  private String buildMessage(Map<String, String> resMap) {
    StringBuffer resultBuffer = new StringBuffer();
    for (Map.Entry<String, String> entry : resMap.entrySet()) {
      resultBuffer.append(entry.getValue());
    }

    return resultBuffer.toString();
  }

  /**
   * Every event in this class uses this name. The mode values are 0 slice, 1 segment, 2 success, 3
   * failure, 4 record start, 5 record stop and 7 file ready.
   */
  private void sendEvent(String eventName, WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  @ReactMethod
  public void initWithConfig(ReadableMap config, Promise promise) {
    if (isRecognizing) {
      promise.resolve(false);
      return;
    }

    int projectID = config.getInt("projectId");
    String appID = config.getString("appId");
    // A missing or empty appId becomes "0". Any other value must be a decimal integer, because
    // Integer.parseInt reads it below.
    if (appID == null || appID.isEmpty()) {
      appID = "0"; // 默认值
    }

    String secretId = config.getString("secretId");
    String secretKey = config.getString("secretKey");

    aaiClient = new AAIClient(reactContext, Integer.parseInt(appID), projectID, secretId,
      new LocalCredentialProvider(secretKey));

    // An absent key leaves the earlier value in place instead of resetting it to the default.
    if (config.hasKey("hotwordId")) {
      hotwordId = config.getString("hotwordId");
    }

    if (config.hasKey("replaceTextId")) {
      replaceTextId = config.getString("replaceTextId");
    }

    if (config.hasKey("customizationId")) {
      customizationId = config.getString("customizationId");
    }

    if (config.hasKey("engineType")) {
      engineType = config.getString("engineType");
    }

    // start checks this flag and returns early until it is set.
    isRecognizing = true;
    promise.resolve(true);
  }

  @ReactMethod
  public void start() {
    // Any running recognition is cancelled first, even when the module has not been initialized
    // yet.
    if (aaiClient != null ) {
      aaiClient.cancelAudioRecognize();
    }
    if (!isRecognizing){
      return;
    }

    // Cleared so a new session's transcript does not carry text from the previous one. The
    // recognizer thread reads and writes the map too, so each use holds its lock.
    synchronized (resMap) {
      resMap.clear();
    }

    // The microphone is read through AudioRecordDataSource. The request uses the engineType,
    // hotwordId and customizationId saved by initWithConfig, with VAD on and word info requested.
    AudioRecognizeRequest audioRecognizeRequest = new AudioRecognizeRequest.Builder()
        .pcmAudioDataSource(new AudioRecordDataSource(true, reactContext))
        .setEngineModelType(engineType)
        .setFilterDirty(0)
        .setFilterModal(0)
        .setFilterPunc(0)
        .setConvert_num_mode(1)
        .setVadSilenceTime(2000)
        .setNeedvad(1)
        .setHotWordId(hotwordId)
        .setWordInfo(1)
        .setCustomizationId(customizationId)
        .build();

    AudioRecognizeResultListener audioRecognizeResultListener = new AudioResultListener(reactContext) {

      // Merges one partial or final result into the transcript and emits both the full transcript
      // and this result's own text. Example: seqId 1 at mode 0 with "wor", after seq 0 holds
      // "hello", sends recognizedText "hellowor" and text "wor".
      private void next(AudioRecognizeResult result, int seqId, int mode) {
        WritableMap params = Arguments.createMap();

        String voiceText = result.getText();
        // The put and the rebuild happen under one lock hold. That way each event reflects a
        // single map state, and start's clear cannot land between the two steps.
        synchronized (resMap) {
          resMap.put(String.valueOf(seqId), voiceText);
          voiceText = buildMessage(resMap);
        }

        params.putInt("mode", mode);
        params.putString("voiceId", result.getVoiceId());
        params.putString("recognizedText", voiceText);
        params.putString("text", result.getText());
        params.putString("message", result.getMessage());

        sendEvent("onRecognizerChange", params);
      }

      @Override
      public void onSliceSuccess(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResult audioRecognizeResult, int seqId) {
        next(audioRecognizeResult, seqId, 0);
      }

      @Override
      public void onSegmentSuccess(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResult audioRecognizeResult, int seqId) {
        next(audioRecognizeResult, seqId, 1);
      }

      @Override
      public void onSuccess(AudioRecognizeRequest audioRecognizeRequest, String outputMessage) {
        WritableMap params = Arguments.createMap();
        params.putInt("mode", 2);
        params.putString("recognizedText", outputMessage);
        sendEvent("onRecognizerChange", params);
      }

      @Override
      public void onFailure(AudioRecognizeRequest audioRecognizeRequest, ClientException clientException,
        ServerException serverException, String response) {
        // Only mode 3 reaches JavaScript; the exceptions and the response are not forwarded.
        WritableMap params = Arguments.createMap();
        params.putInt("mode", 3);
        sendEvent("onRecognizerChange", params);
      }
    };

    // A new instance is made on each start, so the stream and both paths belong to one recording
    // session.
    AudioRecognizeStateListener audioRecognizeStateListener = new AudioStateListener(reactContext) {
      private FileOutputStream currentFos;
      private String audioFilePath;
      private String mp3FilePath;
      @Override
      public void onNextAudioData(short[] audioData, int readBufferSize) {
        synchronized (writeLock) {
          if (currentFos != null) {
            try {
              byte[] bytes = new byte[readBufferSize * 2];
              ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
              buffer.asShortBuffer().put(audioData, 0, readBufferSize);
              currentFos.write(bytes);
              currentFos.flush();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      @Override
      public void onStartRecord(AudioRecognizeRequest request) {
        long timeMillis = System.currentTimeMillis();
        File audioDir = new File(reactContext.getFilesDir(), "qcloudrealtime");
        if (!audioDir.exists()) {
          audioDir.mkdirs();
        }

        // Both names share one millisecond timestamp, so t.pcm and its encoded t.m4a can be paired
        // in filesDir/qcloudrealtime.
        audioFilePath = new File(audioDir, timeMillis + ".pcm").getAbsolutePath();
        mp3FilePath = new File(audioDir, timeMillis + ".mp3").getAbsolutePath();
        Log.d("QCloudRealTime", "Audio file path: " + audioFilePath);

        try {
          File file = new File(audioFilePath);
          if (!file.exists()) {
            file.createNewFile();
          }
          // If opening the file fails, currentFos stays null and no audio is saved, but the mode 4
          // event is still sent.
          currentFos = new FileOutputStream(file);
          isWritingAudio = true;
        } catch (IOException e) {
          e.printStackTrace();
        }

        WritableMap params = Arguments.createMap();
        params.putInt("mode", 4);
        sendEvent("onRecognizerChange", params);
      }

      @Override
      public void onStopRecord(AudioRecognizeRequest request) {
        synchronized (writeLock) {
          try {
            if (currentFos != null) {
              currentFos.flush();
              currentFos.close();
              currentFos = null;
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          // The flag is cleared inside the lock, after close. The converter therefore sees false
          // only once the stream is closed.
          isWritingAudio = false;
        }

        WritableMap params = Arguments.createMap();
        params.putInt("mode", 5);
        sendEvent("onRecognizerChange", params);

        //延迟执行转换，给系统时间完成文件写入
        new Thread(() -> {
          try {
            Thread.sleep(500); // 等待500ms确保文件完全写入
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          if (audioFilePath != null && mp3FilePath != null) {
            convertPcmToMp3(audioFilePath, mp3FilePath);
          }
        }).start();
      }
    };

    AudioRecognizeConfiguration configuration = new AudioRecognizeConfiguration.Builder()
        .setSilentDetectTimeOut(false)
        .setSilentDetectTimeOutAutoStop(true)
        .audioFlowSilenceTimeOut(20000) //设置静默识别超时时间
        .minVolumeCallbackTime(80) //回调音量大小的时间间隔
        .isCompress(false)
        .build();

    // The client is started on a new thread, so the bridge call returns before recognition begins.
    // Progress reaches JavaScript only through events.
    new Thread(new Runnable() {
      @Override
      public void run() {
        aaiClient.startAudioRecognize(audioRecognizeRequest, audioRecognizeResultListener, audioRecognizeStateListener, configuration);
      }
    }).start();
  }

  @ReactMethod
  public void stop() {
    // Neither stop nor destroy clears aaiClient or isRecognizing, so start can be called again
    // afterwards.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (null != aaiClient) {
          aaiClient.stopAudioRecognize();

        }
      }
    });

    thread.start();
  }

  @ReactMethod
  public void destroy() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (null != aaiClient) {
          aaiClient.cancelAudioRecognize();
        }
      }
    });
    thread.start();
  }

  @ReactMethod
  public void playAudio(String mp3FilePath) {
    try {
      // 停止录音
      if (isRecognizing && aaiClient != null) {
        aaiClient.stopAudioRecognize();
      }

      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }

      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setDataSource(mp3FilePath);
      mediaPlayer.prepareAsync();

      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.start();
        }
      });

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
          // A released player must not stay in the field, where pauseAudio would use it.
          if (mediaPlayer == mp) mediaPlayer = null;
        }
      });

      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          mp.release();
          if (mediaPlayer == mp) mediaPlayer = null;
          return true;
        }
      });

    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  @ReactMethod
  public void pauseAudio() {
    // With no player, or a player that is not playing, this does nothing.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
  }

  @ReactMethod
  public void stopAudio() {
    if (mediaPlayer != null) {
      // A stop in an invalid player state throws IllegalStateException, which is ignored. The
      // finally block always releases the player and clears the field.
      try {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
      } catch (IllegalStateException e) {
      } finally {
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }
  }

  // 等待文件写入完成
  private boolean waitForFileWriteComplete(String filePath, int maxWaitSec) {
    // Polls every 100 ms, up to maxWaitSec × 10 polls; 10 seconds means 100 polls. It then sleeps
    // 500 ms and succeeds only if the file exists and is non-empty. An interrupt during polling
    // returns false. The flag is module-wide, so if a newer recording has started, the wait runs
    // to its limit.
    int waitCount = 0;
    int maxWaitCount = maxWaitSec * 10;
    while(isWritingAudio && waitCount < maxWaitCount) {
      try {
        Thread.sleep(100);
        waitCount++;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    File file = new File(filePath);
    return file.exists() && file.length() > 0;
  }

  private void convertPcmToMp3(String pcmFilePath, String mp3FilePath) {
    executorService.execute(() -> {
      MediaCodec codec = null;
      MediaMuxer muxer = null;
      FileInputStream fis = null;

      try {
        // When the file is not ready, the .pcm is kept and no mode 7 event is sent.
        if (!waitForFileWriteComplete(pcmFilePath, 10)) {
          Log.e("QCloudRealTime", "PCM file not ready or not found: " + pcmFilePath);
          return;
        }

        File pcmFile = new File(pcmFilePath);
        long pcmFileSize = pcmFile.length();
        Log.d("QCloudRealTime", "PCM file size: " + pcmFileSize + " bytes");

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

        // The output is AAC-LC at 16000 Hz, mono, 64000 bit/s. The PCM timing below assumes the
        // same rate and channel count.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                16000,
                1
        );
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        // Each queued chunk is at most the 4096-byte read size, which fits under this limit.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // For example, ".../qcloudrealtime/t.mp3" becomes ".../qcloudrealtime/t.m4a", and the
        // MPEG-4 output is written there.
        String m4aFilePath = mp3FilePath.replace(".mp3", ".m4a");
        muxer = new MediaMuxer(m4aFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean muxerStarted = false;
        int trackIndex = -1;

        // 4096 bytes hold 2048 samples, which is 128 ms at 16000 Hz, 16-bit mono.
        byte[] audioData = new byte[4096];
        int bytesRead;
        long presentationTimeUs = 0;

        fis = new FileInputStream(pcmFile);
        boolean isEOS = false;

        // The loop ends when the encoder hands back its END_OF_STREAM buffer, so output still
        // pending after the last input is drained.
        while (true) {
          // 10000 µs = 10 ms timeout. A negative index means no buffer is free yet, and the loop
          // tries again after draining output. Once END_OF_STREAM is queued, no input is taken.
          int inputBufferIndex = isEOS ? -1 : codec.dequeueInputBuffer(10000);
          if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();

            bytesRead = fis.read(audioData);
            if (bytesRead > 0) {
              inputBuffer.put(audioData, 0, bytesRead);
              codec.queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, 0);
              // This advances by bytes ÷ (16000 × 2) seconds; 4096 bytes add 1000000 × 4096 /
              // 32000 = 128000 µs. The long multiply comes first so the division keeps its
              // precision.
              presentationTimeUs += (1000000L * bytesRead / (16000 * 2));
            } else {
              // A read of -1 means the file is exhausted, so an empty buffer flagged END_OF_STREAM
              // is queued at the current timestamp.
              codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              isEOS = true;
            }
          }

          int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
          // This arrives before any encoded data. MediaMuxer needs the track format before start,
          // so the track is added and the muxer started here. A second change throws, and the
          // outer catch handles it.
          if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (muxerStarted) {
              throw new RuntimeException("Format changed twice");
            }
            trackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
            muxerStarted = true;
          } else if (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);

            // Codec-config data is already carried in the format given to addTrack, so setting the
            // size to zero keeps it out of the samples.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
              if (!muxerStarted) {
                throw new RuntimeException("Muxer hasn't started");
              }
              // Position and limit restrict the write to the bytes the encoder filled.
              outputBuffer.position(bufferInfo.offset);
              outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
              muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
            }

            // Each output buffer goes back to the codec whether or not it was written. Other
            // negative indices, such as try-again-later, just loop.
            codec.releaseOutputBuffer(outputBufferIndex, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              break;
            }
          }
        }
        // The .pcm is deleted only after a complete encode; the failure paths leave it on disk.
        pcmFile.delete();

        WritableMap params = Arguments.createMap();
        params.putInt("mode", 7);
        params.putString("filePath", "file://"+m4aFilePath);
        sendEvent("onRecognizerChange", params);
        Log.d("QCloudRealTime", "Audio file created at: " + m4aFilePath);

      } catch (Exception e) {
        // A failed conversion is only logged, and JavaScript receives no event for it.
        e.printStackTrace();
        Log.e("QCloudRealTime", "Audio conversion failed: " + e.getMessage());
      } finally {
        try {
          // Resources close in order: the input file first, then the muxer (stop, then release),
          // then the codec.
          if (fis != null) fis.close();
          if (muxer != null) {
            // stop throws for a muxer that never started; it is released all the same.
            try {
              muxer.stop();
            } catch (IllegalStateException e) {
              e.printStackTrace();
            }
            muxer.release();
          }
          if (codec != null) {
            codec.stop();
            codec.release();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
}
