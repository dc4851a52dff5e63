// Stand-in for ExoPlayer 2.8's TrackGroupArray (not served): only named in a listener method.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
