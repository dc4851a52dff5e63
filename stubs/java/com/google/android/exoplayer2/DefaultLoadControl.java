// Stand-in for ExoPlayer 2.8's DefaultLoadControl (not served): the stand-in player buffers nothing.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
