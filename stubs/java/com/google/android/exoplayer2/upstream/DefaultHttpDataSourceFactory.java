// Stand-in for ExoPlayer 2.8's DefaultHttpDataSourceFactory (not served): the stand-in loads nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
