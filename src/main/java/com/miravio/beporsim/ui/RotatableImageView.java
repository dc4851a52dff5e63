package com.miravio.beporsim.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * An image that turns to an angle with a slowing animation (the wheels and their pointers).
 * Listeners hear when a turn starts, each step of it, and where it stopped.
 */
public class RotatableImageView extends ImageView {

    public interface OnRotationDoneListener {
        void onRotationDone(int angle);
    }

    public interface OnRotatingListener {
        void onRotationStart();

        void onRotate(int angle);
    }

    private OnRotationDoneListener rotationDoneListener;
    private OnRotatingListener rotatingListener;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRotationDoneListener(OnRotationDoneListener listener) {
        rotationDoneListener = listener;
    }

    public void setOnRotatingListener(OnRotatingListener listener) {
        rotatingListener = listener;
    }

    /**
     * Turns clockwise from where the image stands (taken within one turn) to the angle in degrees
     */
    public void rotate(int degrees, long durationMs) {
        rotate(this, degrees, durationMs, rotatingListener, rotationDoneListener);
    }

    /**
     * Turns a view (this image, or the prize wheel's PieView) clockwise from where it stands (taken
     * within one turn) to the angle in degrees, slowing down; each listener may be null.
     */
    public static void rotate(final View view, final int degrees, long durationMs,
                              final OnRotatingListener rotatingListener,
                              final OnRotationDoneListener rotationDoneListener) {
        ValueAnimator animator = ValueAnimator.ofFloat(view.getRotation() % 360, degrees);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (Float) animation.getAnimatedValue();
                view.setRotation(angle);
                if (rotatingListener != null) rotatingListener.onRotate((int) angle % 360);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rotationDoneListener != null) rotationDoneListener.onRotationDone(degrees % 360);
            }
        });
        if (rotatingListener != null) rotatingListener.onRotationStart();
        animator.start();
    }
}
