// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2.metadata;

public final class Metadata {
  public interface Entry {}

  private final Entry[] entries;

  public Metadata(Entry... entries) {
    this.entries = entries;
  }

  public Entry get(int index) {
    return entries[index];
  }

  public int length() {
    return entries.length;
  }
}
