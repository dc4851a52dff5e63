/*
 * Plays one media URI in a given PlayerView through ExoPlayer, prepared but paused at
 * construction. A button toggles fullscreen by moving the view between its original FrameLayout
 * and a fullscreen dialog, switching orientation to landscape and back. A handler-driven runnable
 * rewrites a countdown of remaining time every second, using the duration read on the first READY
 * state. On playback end it leaves fullscreen and notifies the PlaybackEndedListener. release()
 * tears this down and makes later calls no-ops.
 */
package com.miravio.beporsim.g;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public class VideoPlayer {
    /**
     * Set by enterFullscreen and used by exitFullscreen to restore the view, so exit depends on a
     * prior enter. The cast requires the view's parent to be a FrameLayout.
     */
    private FrameLayout originalParent;
    /**
     * Found inside playerView during initPlayer; updatePosition writes the remaining time here as
     * mm:ss.
     */
    TextView durationView;

    private Dialog fullscreenDialog;
    private FrameLayout fullscreenButton;
    private ImageView fullscreenIcon;

    /**
     * Which parent currently holds playerView. The button, the dialog's back handling, STATE_ENDED
     * and release all read it.
     */
    private boolean isFullscreen = false;
    private PlayerEventListener playerListener;
    private SimpleExoPlayer player;
    private Activity activity;
    private PlayerView playerView;
    /**
     * Stays 0 until the first STATE_READY records the player's duration.
     */
    private long durationMs;
    private Uri uri;
    private Handler handler;
    private PlaybackEndedListener listener;
    private boolean durationKnown = false;

    /**
     * A single instance, so removeCallbacks in release can cancel the pending update it posted.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };


    /**
     * The no-arg Handler binds to the current thread's Looper, so this must run on a looper
     * thread; it is created before initPlayer because updatePosition posts to it.
     */
    public VideoPlayer(Activity activity, Uri uri, PlayerView playerView, PlaybackEndedListener listener) {
        this.activity = activity;
        this.uri = uri;
        this.playerView = playerView;
        this.listener = listener;
        handler = new Handler();
        initPlayer();
    }

    /**
     * Progressive media over HTTP with a fixed user-agent string.
     */
    private com.google.android.exoplayer2.source.MediaSource buildMediaSource(Uri uri) {
        com.google.android.exoplayer2.source.ExtractorMediaSource.Factory mediaSourceFactory = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(
                new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("QuizApp (+http://quizapp.example)"));

        return mediaSourceFactory.createMediaSource(uri);
    }

    private void createFullscreenDialog() {
        // Back while fullscreen first restores the view and portrait orientation, then the default
        // handling closes the dialog.
        fullscreenDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (isFullscreen)
                    exitFullscreen();
                super.onBackPressed();
            }
        };
    }

    private void enterFullscreen() {
        // Playback is paused while the view is reparented and resumed only if it was playing
        // before.
        boolean wasPlaying = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Saved before removal; once removed, the old parent can no longer be read from the view.
        originalParent = (FrameLayout) playerView.getParent();
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.icon_fullscreen_skrink));
        isFullscreen = true;
        fullscreenDialog.show();
        if (wasPlaying) {
            player.setPlayWhenReady(true);
        }
    }

    private void exitFullscreen() {
        // Removes the view from the dialog's content parent before re-adding it, since a view
        // cannot have two parents.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        originalParent.addView(playerView);
        isFullscreen = false;
        fullscreenDialog.dismiss();
        fullscreenIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.icon_fullscreen_expand));
    }

    private void setupFullscreenButton() {
        // Searched from the root view, so the controls can sit anywhere in the view's hierarchy.
        fullscreenIcon = playerView.getRootView().findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton = playerView.getRootView().findViewById(R.id.exo_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });
    }

    // Shows the remaining time and schedules the next update in one second.
    private void updatePosition() {
        long currentPos;
        // Treats a missing player as position 0.
        if (player == null)
            currentPos = 0;
        else currentPos = player.getCurrentPosition();
        Log.d("PlayerUtils", "position = " + currentPos);
        // Example: duration 3,725,000 ms at position 0 gives 62 minutes, shown as "02:05" because
        // minutes wrap at 60; a 125,000 ms clip at 5,000 ms shows "02:00".
        long remainingMs = durationMs - currentPos;
        long seconds = (remainingMs / 1000) % 60;
        long minutes = (remainingMs / (60 * 1000)) % 60;
        durationView.setText(String.format("%02d:%02d", minutes, seconds));
        // Reschedules itself, so updates continue until release removes the callback.
        handler.postDelayed(positionUpdater, 1000);
    }

    /**
     * Creates the player, attaches it to the view and prepares the source with playWhenReady
     * false, so nothing plays until setPlayWhenReady(true). durationView must be found before the
     * first updatePosition, which writes to it.
     */
    public void initPlayer() {
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(activity), new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(), new DefaultLoadControl());
        playerView.setPlayer(player);
        player.setPlayWhenReady(false);
        playerListener = new PlayerEventListener();
        player.addListener(playerListener);
        com.google.android.exoplayer2.source.MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, true, false);

        createFullscreenDialog();
        setupFullscreenButton();

        durationView = playerView.findViewById(R.id.bp_duration_reverse);
        updatePosition();
    }

    /**
     * No-op after release.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null)
            player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Acts only on state changes; the other callbacks are empty.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString = "UNKNOWN_STATE             -";
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    // The duration is read only on the first READY; later READY states after
                    // buffering keep it.
                    if (!durationKnown) {
                        durationMs = player.getDuration();
                        durationKnown = true;
                    }
                    stateString = "ExoPlayer.STATE_READY     -";
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    // Fullscreen is left before the listener runs, so the listener sees the view
                    // back in its original parent.
                    if (isFullscreen)
                        exitFullscreen();
                    if (listener != null)
                        listener.onPlaybackEnded();
                    break;
            }
            Log.d("onPlayerStateChanged", "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

        }
    }

    /**
     * Guarded by player != null, so a second call does nothing. Fullscreen is exited while the
     * dialog reference still exists, and callbacks are removed before the handler is dropped.
     */
    public void release() {
        if (player != null) {
            if (isFullscreen)
                exitFullscreen();
            player.stop();
            player.removeListener(playerListener);
            player.release();
            player = null;
            listener = null;
            fullscreenDialog = null;
            handler.removeCallbacks(positionUpdater);
            handler = null;
            Log.d("VoteFragment", "Player released!");
        }
    }

    public interface PlaybackEndedListener {
        void onPlaybackEnded();
    }
}
