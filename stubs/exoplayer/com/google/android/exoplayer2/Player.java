// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  /** Called on the thread that created the player. */
  interface EventListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
    default void onPositionDiscontinuity(int reason) {}
    default void onPlayerError(ExoPlaybackException error) {}
  }

  abstract class DefaultEventListener implements EventListener {}

  void addListener(EventListener listener);
  int getPlaybackState();
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  int getCurrentWindowIndex();
  void release();
}
