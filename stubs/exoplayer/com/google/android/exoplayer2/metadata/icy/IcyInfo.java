// Stand-in for ExoPlayer (com.google.android.exoplayer2; ICY metadata as named from 2.10 on), which cannot be had here: real names, only the members this app uses.
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

/** The StreamTitle and StreamUrl of an ICY (SHOUTcast) metadata block. */
public final class IcyInfo implements Metadata.Entry {
  public final String title;
  public final String url;

  public IcyInfo(String title, String url) {
    this.title = title;
    this.url = url;
  }
}
