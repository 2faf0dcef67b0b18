// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2;

public final class Format {
  public static final int NO_VALUE = -1;

  public final String id;
  public final String sampleMimeType;
  public final int width;
  public final int height;
  public final float pixelWidthHeightRatio;
  public final int sampleRate;
  public final int channelCount;

  /** Stand-in only: an audio format of unknown rate and channels. */
  Format(String id, String sampleMimeType) {
    this.id = id;
    this.sampleMimeType = sampleMimeType;
    width = height = sampleRate = channelCount = NO_VALUE;
    pixelWidthHeightRatio = NO_VALUE;
  }
}
