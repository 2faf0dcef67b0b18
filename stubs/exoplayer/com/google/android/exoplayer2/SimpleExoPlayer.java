// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Opens the stream over HTTP on a worker thread and reads and drops its bytes (no decoding, no
 * sound). BUFFERING on prepare, READY on the first bytes with the audio format taken from the
 * Content-Type, ENDED at the stream's end, onPlayerError (TYPE_SOURCE) and IDLE on a failure.
 * Asks for ICY metadata and reports each StreamTitle as IcyInfo to the metadata outputs.
 * Listeners are called on the thread that created the player.
 */
public class SimpleExoPlayer implements ExoPlayer {
  private static final int TIMEOUT_MS = 8000;

  private final Handler handler;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<MetadataOutput> metadataOutputs = new CopyOnWriteArraySet<>();
  private volatile boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private float volume = 1;
  private Format audioFormat;
  private DecoderCounters audioDecoderCounters;
  private Loader loader;

  SimpleExoPlayer() {
    Looper looper = Looper.myLooper();
    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public void addMetadataOutput(MetadataOutput output) {
    metadataOutputs.add(output);
  }

  @Override
  public void prepare(MediaSource mediaSource) {
    // Casts without checking, so in this stub any source other than an ExtractorMediaSource built
    // on a DefaultHttpDataSourceFactory throws ClassCastException, whereas ExoPlayer accepts any
    // MediaSource.
    ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
    cancelLoading();
    loader = new Loader(source.getUri().toString(),
        ((DefaultHttpDataSourceFactory) source.getDataSourceFactory()).getUserAgent());
    setState(STATE_BUFFERING);
    loader.start();
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      for (EventListener listener : listeners)
        listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public int getCurrentWindowIndex() {
    return 0;
  }

  @Override
  public void release() {
    // In this stub, release only stops loading and drops queued events, whereas ExoPlayer also
    // frees its renderers, and a released ExoPlayer must not be used again.
    cancelLoading();
    handler.removeCallbacksAndMessages(null);
  }

  public void setVolume(float audioVolume) {
    // The volume is stored but never read, since no sound is made, so unlike in ExoPlayer it has
    // no effect.
    volume = audioVolume;
  }

  /** The stream's format once READY (sampleMimeType from the Content-Type), else null. */
  public Format getAudioFormat() {
    return audioFormat;
  }

  public Format getVideoFormat() {
    return null;
  }

  public DecoderCounters getAudioDecoderCounters() {
    return audioDecoderCounters;
  }

  public DecoderCounters getVideoDecoderCounters() {
    return null;
  }

  private void cancelLoading() {
    if (loader != null)
      loader.cancel();
    loader = null;
    audioFormat = null;
    audioDecoderCounters = null;
  }

  private void setState(int state) {
    if (playbackState != state) {
      playbackState = state;
      for (EventListener listener : listeners)
        listener.onPlayerStateChanged(playWhenReady, state);
    }
  }

  private final class Loader extends Thread {
    private final String url;
    private final String userAgent;
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;
    private int metadataInterval;
    private int untilMetadata;

    Loader(String url, String userAgent) {
      super("ExoPlayer:Loader");
      this.url = url;
      this.userAgent = userAgent;
    }

    void cancel() {
      canceled = true;
      HttpURLConnection c = connection;
      if (c != null)
        c.disconnect();
    }

    /** Runs on the player's thread, unless this loader was cancelled meanwhile. */
    private void post(Runnable event) {
      handler.post(() -> {
        if (loader == this)
          event.run();
      });
    }

    /** Reads audio bytes; the ICY metadata blocks between them are taken out and reported. */
    private int readAudio(InputStream in, byte[] buffer) throws IOException {
      if (metadataInterval > 0 && untilMetadata == 0) {
        int length = in.read();
        if (length < 0)
          return -1;
        byte[] block = new byte[length * 16];
        for (int n = 0, r; n < block.length; n += r)
          if ((r = in.read(block, n, block.length - n)) < 0)
            return -1;
        untilMetadata = metadataInterval;
        String text = new String(block, "UTF-8");
        int start = text.indexOf("StreamTitle='");
        if (start >= 0) {
          int end = text.indexOf("';", start += 13);
          Metadata metadata = new Metadata(new IcyInfo(text.substring(start, end < 0 ? text.length() : end), null));
          post(() -> {
            for (MetadataOutput output : metadataOutputs)
              output.onMetadata(metadata);
          });
        }
      }
      int read = in.read(buffer, 0, metadataInterval > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
      if (read > 0 && metadataInterval > 0)
        untilMetadata -= read;
      return read;
    }

    @Override
    public void run() {
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (canceled)
          return;
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Icy-MetaData", "1");
        int code = connection.getResponseCode();
        if (code < 200 || code > 299)
          throw new IOException("Response code: " + code);
        String type = connection.getContentType();
        // Only the MIME type is known here, and sample rate and channel count stay NO_VALUE,
        // whereas ExoPlayer takes them from the stream itself.
        Format format = new Format("1", type == null ? null : type.split(";")[0].trim());
        DecoderCounters counters = new DecoderCounters();
        untilMetadata = metadataInterval = connection.getHeaderFieldInt("icy-metaint", 0);
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[4096];
        int read = readAudio(in, buffer);
        if (read >= 0)
          post(() -> {
            audioFormat = format;
            audioDecoderCounters = counters;
            setState(STATE_READY);
          });
        while (read >= 0 && !canceled) {
          // While paused, this stub stops reading the stream, whereas ExoPlayer keeps buffering
          // ahead while paused.
          if (!playWhenReady) {
            Thread.sleep(100);
            continue;
          }
          read = readAudio(in, buffer);
          if (read >= 0)
            synchronized (counters) {
              // Counts each successful read of raw bytes, not decoded output buffers as ExoPlayer
              // does.
              counters.renderedOutputBufferCount++;
            }
        }
        if (!canceled)
          post(() -> setState(STATE_ENDED));
      } catch (IOException e) {
        if (!canceled)
          post(() -> {
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (EventListener listener : listeners)
              listener.onPlayerError(error);
            if (loader == this) {
              cancelLoading();
              setState(STATE_IDLE);
            }
          });
      } catch (InterruptedException ignored) {
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }
  }
}
