/*
 * Appends a text snapshot of an ExoPlayer's state to a file on external storage whenever playback
 * state changes or a position discontinuity occurs. Each snapshot holds the play-when-ready flag,
 * the playback state and the window index, then one line each for the current video and audio
 * formats with their decoder counters. The static describe methods also work on their own with any
 * player, and they return an N/A line when the player or its format is null.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import java.io.File;
import java.util.Locale;

public final class PlayerDebugLogger extends Player.DefaultEventListener {
  /**
   * File name passed to AppUtils.getExternalFile; an empty name stops all writes.
   */
  private String logFileName = "streamradio-debug.txt";
  private final SimpleExoPlayer player;

  private PlayerDebugLogger(SimpleExoPlayer player) {
    this.player = player;
    if (!TextUtils.isEmpty(null))
      this.logFileName = null;
  }

  /**
   * Public constructor; only the player is passed on.
   */
  public PlayerDebugLogger(SimpleExoPlayer player, byte unused) {
    this(player);
  }

  private static String formatPixelAspect(float pixelAspectRatio) {
    StringBuilder sb = new StringBuilder();
    // Empty for an unknown ratio or square pixels; e.g. 1.3333 gives "par:1.33".
    if (pixelAspectRatio != Format.NO_VALUE && pixelAspectRatio != 1)
      sb.append("par:").append(String.format(Locale.US, "%.02f", pixelAspectRatio));
    return sb.toString();
  }

  public static String describeVideoFormat(SimpleExoPlayer player) {
    Format format = null;
    if (player != null)
        format = player.getVideoFormat();
    if (null == format)
      return "Video: N/A";

    StringBuilder sb = new StringBuilder();
    sb.append("Video: ");
    // With no pixel-aspect text, two spaces follow the size, e.g. "Video: video/avc (id:1
    // size:1280x720  sib:0 sob:0 rob:240 db:0 mcdb:0 dk:0)".
    sb.append(format.sampleMimeType)
      .append(" (id:").append(format.id);
    // Width, Height
    sb.append(" size:").append(format.width).append("x").append(format.height);
    // PixelAspectRatio
    sb.append(" ").append(formatPixelAspect(format.pixelWidthHeightRatio));
    // DecoderCounters
    sb.append(" ").append(describeDecoderCounters(player.getVideoDecoderCounters()));
    sb.append(")");
    return sb.toString();
  }
  private static String describeDecoderCounters(DecoderCounters counters) {
    if (null == counters)
      return "";

    // Called before reading, because the counters are written on the playback thread and
    // ensureUpdated makes their latest values visible here.
    counters.ensureUpdated();
    StringBuilder sb = new StringBuilder();
    sb.append("sib:").append(counters.skippedInputBufferCount)
    .append(" sob:").append(counters.skippedOutputBufferCount)
    .append(" rob:").append(counters.renderedOutputBufferCount)
    .append(" db:").append(counters.droppedBufferCount)
    .append(" mcdb:").append(counters.maxConsecutiveDroppedBufferCount)
    .append(" dk:").append(counters.droppedToKeyframeCount);
    return sb.toString();
  }

  @SuppressLint("SetTextI18n")
  private void writeLogFile() {
    // Skipped when the name is empty or external storage is not mounted. Each call appends, so the
    // file grows with every event.
    if (!TextUtils.isEmpty(logFileName) &&
        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File file = AppUtils.getExternalFile(logFileName);
      AppUtils.appendText(file, buildStatusMessage());
    }
  }

  private String buildStatusMessage() {
    StringBuilder sb = new StringBuilder();
    // Three lines per snapshot: state, video, then audio.
    sb.append(getPlaybackStateText()); sb.append("\n");
    sb.append(describeVideoFormat(player)); sb.append("\n");
    sb.append(describeAudioFormat(player)); sb.append("\n");
    return sb.toString();
  }

  public static String describeAudioFormat(SimpleExoPlayer player) {
    Format format = null;
    if (player != null)
        format = player.getAudioFormat();
    if (null == format)
      return "Audio: N/A";

    StringBuilder sb = new StringBuilder();
    sb.append("Audio: ");
    // Yields text such as "Audio: audio/mp4a-latm (id:2 hz:44100 ch:2 sib:0 ...)".
    sb.append(format.sampleMimeType)
      .append(" (id:").append(format.id)
      .append(" hz:").append(format.sampleRate)
      .append(" ch:").append(format.channelCount);
    // DecoderCounters
    sb.append(" ").append(describeDecoderCounters(player.getAudioDecoderCounters()));
    sb.append(")");
    return sb.toString();
  }

  private String getPlaybackStateText() {
    String text;
    // Unrecognized state values print as "unknown"; the result reads like "playWhenReady:true
    // playbackState:ready window:0".
    switch (player.getPlaybackState()) {
      case ExoPlayer.STATE_IDLE:      text = "idle";      break;
      case ExoPlayer.STATE_BUFFERING: text = "buffering"; break;
      case ExoPlayer.STATE_READY:     text = "ready";     break;
      case ExoPlayer.STATE_ENDED:     text = "ended";     break;
      default:                        text = "unknown";
    }
    return String.format("playWhenReady:%s playbackState:%s window:%s",
        player.getPlayWhenReady(), text, player.getCurrentWindowIndex());
  }

  @Override
  public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Both callbacks ignore their arguments and read current values from the player instead.
    writeLogFile();
  }
  @Override
  public final void onPositionDiscontinuity(int reason) {
    writeLogFile();
  }
}
