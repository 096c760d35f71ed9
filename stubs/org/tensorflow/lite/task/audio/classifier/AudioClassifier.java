// Stand-in for TensorFlow Lite's task-audio AudioClassifier, whose native code runs on Android only.
// It scores the loaded audio itself: a short loud burst (a clap) scores high, silence near zero.
package org.tensorflow.lite.task.audio.classifier;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

public final class AudioClassifier {
  /**
   * Sample rate and input length are fixed here; the real classifier takes them from the loaded
   * model.
   */
  private static final int SAMPLE_RATE = 16000;
  private static final int SAMPLES = 15600; // 0.975 s, as YAMNet-like models take
  private static final int FRAME = 160; // 10 ms
  private static final int CLAP_INDEX = 57;
  private boolean closed;

  private AudioClassifier() {}

  public static AudioClassifier createFromFileAndOptions(
      Context context, String modelPath, AudioClassifierOptions options) throws IOException {
    try (InputStream model = context.getAssets().open(modelPath)) {
      // Only the first byte is read, so any non-empty asset passes; the real classifier loads the
      // file as a model and fails on an invalid one.
      if (model.read() < 0) throw new IllegalArgumentException("Empty model file: " + modelPath);
    }
    return new AudioClassifier();
  }

  public AudioRecord createAudioRecord() {
    int size = Math.max(
        AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT),
        SAMPLES * 4 * 2);
    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, size);
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      throw new IllegalStateException("AudioRecord failed to initialize");
    }
    return record;
  }

  public TensorAudio createInputSample() {
    return TensorAudio.create(
        TensorAudio.TensorAudioFormat.builder().setChannels(1).setSampleRate(SAMPLE_RATE).build(), SAMPLES);
  }

  /**
   * Score = loudness * contrast * brevity, each in [0,1], over 10 ms frames' RMS:
   * loudness = loudest frame RMS / 0.1; contrast = how far the loudest frame stands above
   * the median frame (ratio 2 -> 0, ratio 8 or more -> 1); brevity = 1 when at most 5 frames
   * (50 ms) reach half the loudest, 0 from 20 frames (200 ms) on.
   */
  public List<Classifications> classify(TensorAudio audio) {
    if (closed) throw new IllegalStateException("Internal error: The task lib has already been closed.");
    float[] x = audio.getTensorBuffer().getFloatArray();
    int n = Math.max(1, x.length / FRAME);
    double[] rms = new double[n];
    for (int f = 0; f < n; f++) {
      double sum = 0;
      int end = Math.min(x.length, (f + 1) * FRAME);
      for (int i = f * FRAME; i < end; i++) sum += (double) x[i] * x[i];
      rms[f] = Math.sqrt(sum / FRAME);
    }
    double[] sorted = rms.clone();
    Arrays.sort(sorted);
    double max = sorted[n - 1];
    double median = sorted[n / 2];
    int loudFrames = 0;
    for (double r : rms) if (r >= max / 2) loudFrames++;
    double loudness = clamp(max / 0.1);
    double contrast = clamp((max / (median + 1e-6) - 2) / 6);
    double brevity = clamp((20 - loudFrames) / 15.0);
    float score = (float) (loudness * contrast * brevity);
    // The real classifier scores every label of its model; this stub returns only this one
    // category, with the heuristic score computed above.
    Category clap = Category.create("Clapping", "Clapping", score, CLAP_INDEX);
    return Collections.singletonList(new Classifications(Collections.singletonList(clap), 0));
  }

  public void close() {
    closed = true;
  }

  private static double clamp(double v) {
    return Math.max(0, Math.min(1, v));
  }

  /** The stand-in runs no model, so the base options (delegate, threads) are taken and not kept. */
  public static final class AudioClassifierOptions {
    private AudioClassifierOptions() {}

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public AudioClassifierOptions build() {
        return new AudioClassifierOptions();
      }
    }
  }
}
