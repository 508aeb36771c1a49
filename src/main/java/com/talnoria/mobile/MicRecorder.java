/*
 * Records 16 kHz mono 16-bit PCM into memory and returns it through callbacks posted to the main
 * thread. start checks foreground and permission on a single-thread control executor, then hands a
 * started AudioRecord to a daemon reader thread inside a Session; stop asks that session to stop
 * and waits on the executor for the reader to finish. A generation counter under lock lets discard
 * or close cancel a start still being set up, and only one session is held at a time.
 */
package com.talnoria.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class MicRecorder implements AutoCloseable {
  static final int SAMPLE_RATE = 16_000;
  static final int SEGMENT_BYTES = 640_000;
  /**
   * At 32,000 bytes per second, MAX_BYTES is 300 seconds of audio, the cap enforced by read.
   */
  static final int MAX_BYTES = 9_600_000;

  interface Callback {
    void complete(byte[] audio, String error);
  }

  /**
   * State shared by the reader thread and stop or discard; done is counted down once the reader
   * has released the recorder.
   */
  private static final class Session {
    final AudioRecord recorder;
    final ByteArrayOutputStream data = new ByteArrayOutputStream(64 * 1024);
    final CountDownLatch done = new CountDownLatch(1);
    volatile boolean stop;
    volatile boolean discarded;
    volatile String error;

    Session(AudioRecord recorder) {
      this.recorder = recorder;
    }

    /**
     * The flag is set before stopping so the reader treats the ended read as requested, not as an
     * error; an IllegalStateException from stop is swallowed.
     */
    void requestStop() {
      stop = true;
      try {
        recorder.stop();
      } catch (IllegalStateException ignored) {
      }
    }
  }

  private final Context context;
  private final BooleanSupplier foreground;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService control = Executors.newSingleThreadExecutor();
  private final Object lock = new Object();
  private Session session;
  private long generation;
  private boolean closed;

  MicRecorder(Context appContext, BooleanSupplier foreground) {
    context = appContext.getApplicationContext();
    this.foreground = foreground;
  }

  /**
   * Refuses while closed or while a session exists; otherwise takes a new generation number that
   * the control task later compares to detect a discard or close.
   */
  void start(Callback callback) {
    final long starting;
    synchronized (lock) {
      if (closed || session != null) {
        reply(callback, null, "录音正在处理中，请稍后重试。");
        return;
      }
      starting = ++generation;
    }
    control.execute(() -> {
      if (!foreground.getAsBoolean()
          || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
        reply(callback, null, "请允许麦克风权限，并在应用内开始录音。");
        return;
      }
      AudioRecord recorder = null;
      try {
        int minimum =
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException();
        // The buffer is twice the reported minimum, but at least 8192 bytes.
        recorder =
            new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(
                    new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 8192))
                .build();
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
          throw new IllegalStateException();
        }
        Session next = new Session(recorder);
        synchronized (lock) {
          // Rechecked under lock because discard or close may have bumped the generation, or the
          // app left the foreground, while the recorder was built.
          if (closed || starting != generation || !foreground.getAsBoolean()) {
            recorder.release();
            reply(callback, null, "录音已取消，请返回练习后重试。");
            return;
          }
          recorder.startRecording();
          if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException();
          }
          session = next;
          Thread thread = new Thread(() -> read(next), "bafangmian-microphone");
          thread.setDaemon(true);
          thread.start();
        }
        reply(callback, null, null);
      } catch (RuntimeException ignored) {
        if (recorder != null) recorder.release();
        reply(callback, null, "麦克风暂时无法使用，请检查权限或其他应用的占用，也可以输入回答。");
      }
    });
  }

  private void read(Session active) {
    byte[] buffer = new byte[4096];
    try {
      while (!active.stop
          && foreground.getAsBoolean()
          && active.data.size() < MAX_BYTES) {
        // Each read is trimmed to what remains below the cap, e.g. at 9,598,000 bytes only 2,000
        // are requested.
        int remaining = Math.min(buffer.length, MAX_BYTES - active.data.size());
        int read = active.recorder.read(buffer, 0, remaining, AudioRecord.READ_BLOCKING);
        // A negative count is an error only when no stop was requested, so a requested stop ends
        // quietly.
        if (read < 0) {
          if (!active.stop) {
            active.error = "录音已中断，请重新录制或输入回答。";
          }
          return;
        }
        if (read > 0) {
          // 丢弃末尾不完整的 16 位采样。
          active.data.write(buffer, 0, read - read % 2);
        }
      }
    } catch (RuntimeException ignored) {
      if (!active.stop) {
        active.error = "录音已中断，请重新录制或输入回答。";
      }
    } finally {
      // Always stops and releases the recorder and signals done, clearing the data first if the
      // session was discarded.
      active.requestStop();
      active.recorder.release();
      if (active.discarded) active.data.reset();
      active.done.countDown();
    }
  }

  /**
   * Reads the current session without clearing it; the control task clears it afterwards only if
   * it is still the same session.
   */
  void stop(Callback callback) {
    Session active;
    synchronized (lock) {
      active = session;
    }
    if (active == null) {
      reply(callback, null, "还没有开始录音，请先点击语音回答。");
      return;
    }
    active.requestStop();
    control.execute(() -> {
      try {
        // If the reader has not finished in 3 seconds the session is marked discarded, so the
        // reader clears its data when it does end.
        if (!active.done.await(3, TimeUnit.SECONDS)) {
          active.discarded = true;
          reply(callback, null, "麦克风暂时没有响应，请重新打开应用后重试。");
          return;
        }
        byte[] audio = active.data.toByteArray();
        // Precedence is discarded, then reader error, then fewer than 3200 bytes (0.1 s); audio is
        // passed only when there is no error.
        String error =
            active.discarded
                ? "录音已取消，请重新录制。"
                : active.error != null
                    ? active.error
                    : audio.length < 3200 ? "没有录到有效语音，请再说一次或输入回答。" : null;
        reply(callback, error == null ? audio : null, error);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
        reply(callback, null, "录音已取消，请重新录制。");
      } finally {
        synchronized (lock) {
          if (session == active) session = null;
        }
        // Cleared only once the reader has finished, so the buffer is never reset while still
        // being written.
        if (active.done.getCount() == 0) active.data.reset();
      }
    });
  }

  /**
   * Bumping generation cancels a pending start; an active session is detached, marked discarded
   * and stopped, and its data cleared now if the reader is done, otherwise by the reader.
   */
  void discard() {
    Session active;
    synchronized (lock) {
      generation += 1;
      active = session;
      session = null;
    }
    if (active != null) {
      active.discarded = true;
      active.requestStop();
      if (active.done.getCount() == 0) active.data.reset();
    }
  }

  private void reply(Callback callback, byte[] audio, String error) {
    main.post(() -> callback.complete(audio, error));
  }

  @Override
  public void close() {
    synchronized (lock) {
      // Set before discard so no later start can succeed; shutdown still lets queued control tasks
      // run.
      closed = true;
    }
    discard();
    control.shutdown();
  }
}
