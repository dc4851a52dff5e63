package com.miravio.beporsim.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Turns a ViewAnimator over like a card: the shown child turns away about the vertical axis and
 * the next child turns in.
 */
public class FlipAnimator {

    /**
     * Length of each half, so the whole flip takes 500 ms.
     */
    private static final int HALF_FLIP_MS = 250;

    public enum FlipDirection {
        LEFT_RIGHT
    }

    /**
     * Shows the next child of the animator with a flip
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        // The shown child turns until it is edge-on, speeding up as it goes.
        Animation out = new FlipAnimation(0, 90);
        out.setDuration(HALF_FLIP_MS);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = new FlipAnimation(-90, 0);
        in.setDuration(HALF_FLIP_MS);
        // Starts when the out half ends, so the new child turns in from edge-on only after the old
        // one has vanished.
        in.setStartOffset(HALF_FLIP_MS);
        in.setInterpolator(new DecelerateInterpolator());
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /**
     * Turns a view about its vertical centre line from one angle to another
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            // Keeps the end angle once the animation is over, so the view does not snap back to
            // its start angle.
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The pivot comes from the view's own size, which is known only once the animation is
            // initialised.
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            // save and restore keep each frame's rotation from adding onto the last one.
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // Moves the centre to the origin before rotating and back after, so the view turns
            // about its centre line instead of its left edge.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
