// Stand-in for ExoPlayer 2.8's ExtractorMediaSource (not served). Nothing is downloaded or decoded: the
// source stands for a clip of CLIP_MS whatever its uri, which the stand-in player plays through.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public final class ExtractorMediaSource implements MediaSource {

    public static final long CLIP_MS = 5000;

    private ExtractorMediaSource() {
    }

    public long getDurationMs() {
        return CLIP_MS;
    }

    public static final class Factory {

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }
}
