// Stand-in for ExoPlayer 2.8's DefaultRenderersFactory (not served): the stand-in player renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
