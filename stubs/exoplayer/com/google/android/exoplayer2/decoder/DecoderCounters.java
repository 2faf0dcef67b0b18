// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
  public int skippedInputBufferCount;
  public int skippedOutputBufferCount;
  public int renderedOutputBufferCount;
  public int droppedBufferCount;
  public int maxConsecutiveDroppedBufferCount;
  public int droppedToKeyframeCount;

  /** Makes the counts written on the playback thread visible to the caller. */
  public synchronized void ensureUpdated() {}
}
