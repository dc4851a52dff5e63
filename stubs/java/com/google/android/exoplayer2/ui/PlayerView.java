// Stand-in for ExoPlayer 2.8's PlayerView (not served): a FrameLayout holding the controller layout
// "exo_player_control_view", which the app overrides as with the real library. Its exo_play and exo_pause
// views start and pause the player.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int layout = getResources().getIdentifier("exo_player_control_view", "layout", context.getPackageName());
        if (layout != 0) LayoutInflater.from(context).inflate(layout, this);
        // Both buttons stay visible. ExoPlayer's controller shows only the one that applies.
        wire("exo_play", true);
        wire("exo_pause", false);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    private void wire(String name, final boolean play) {
        View button = findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
        if (button == null) return;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.setPlayWhenReady(play);
            }
        });
    }
}
