// Stand-in for ExoPlayer 2.8's ExoPlaybackException (not served): only named in a listener method.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
