// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RENDERER = 1;
  public static final int TYPE_UNEXPECTED = 2;

  public final int type;

  private ExoPlaybackException(int type, Throwable cause) {
    super(cause);
    this.type = type;
  }

  public static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(TYPE_SOURCE, cause);
  }
}
