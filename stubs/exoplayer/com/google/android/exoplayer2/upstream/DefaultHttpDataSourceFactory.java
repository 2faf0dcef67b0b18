// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
  private final String userAgent;

  public DefaultHttpDataSourceFactory(String userAgent) {
    this.userAgent = userAgent;
  }

  /** Stand-in only (read by the stand-in player). */
  public String getUserAgent() {
    return userAgent;
  }
}
