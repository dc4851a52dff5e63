// Stand-in for ExoPlayer 2.8's ExoPlayerFactory (not served): builds the stand-in player.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // All three arguments are ignored; ExoPlayer builds the player from them.
        return new SimpleExoPlayer();
    }
}
