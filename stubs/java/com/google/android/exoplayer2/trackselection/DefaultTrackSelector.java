// Stand-in for ExoPlayer 2.8's DefaultTrackSelector (not served): the stand-in has no tracks to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
