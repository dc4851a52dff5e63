package com.miravio.beporsim.ui.spinner2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miravio.beporsim.ui.RotatableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The prize wheel: a pie of coloured slices, each with a glyph, drawn clockwise from twelve o'clock
 * in the order given. It turns with an animation, can mark one slice, and tells which slice was
 * tapped (NO_SLICE outside the pie).
 */
public class PieView extends View {

    /**
     * Negative, so never a valid index, and distinct from -1, which marks no highlight.
     */
    public static final int NO_SLICE = -999;

    public interface RotatingListener {
        void onRotationStart();

        void onRotating(int angle);
    }

    public interface RotationDoneListener {
        void onRotationDone(int angle);
    }

    public interface PieClickListener {
        void onPieClick(int index);
    }

    private final List<PieItem> items = new ArrayList<>();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * -1 means none. setData resets it because an old index may not fit the new data.
     */
    private int highlighted = -1;
    private RotatingListener rotatingListener;
    private RotationDoneListener rotationDoneListener;
    private PieClickListener pieClickListener;

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setData(List<PieItem> data) {
        items.clear();
        items.addAll(data);
        highlighted = -1;
        invalidate();
    }

    public void highlight(int index) {
        highlighted = index;
        invalidate();
    }

    public void clearHighlight() {
        highlight(-1);
    }

    public void setOnRotatingListener(RotatingListener listener) {
        rotatingListener = listener;
    }

    public void setOnRotationDoneListener(RotationDoneListener listener) {
        rotationDoneListener = listener;
    }

    public void setOnPieClickListener(PieClickListener listener) {
        pieClickListener = listener;
    }

    /**
     * Turns clockwise from where the pie stands (taken within one turn) to the angle in degrees
     */
    public void rotate(int degrees, long durationMs) {
        // The listeners are read once, so changing them during a turn does not reach it. A null
        // listener is passed on as null.
        final RotatingListener rotating = rotatingListener;
        final RotationDoneListener done = rotationDoneListener;
        RotatableImageView.rotate(this, degrees, durationMs, rotating == null ? null : new RotatableImageView.OnRotatingListener() {
            @Override
            public void onRotationStart() {
                rotating.onRotationStart();
            }

            @Override
            public void onRotate(int angle) {
                rotating.onRotating(angle);
            }
        }, done == null ? null : new RotatableImageView.OnRotationDoneListener() {
            @Override
            public void onRotationDone(int angle) {
                done.onRotationDone(angle);
            }
        });
    }

    /**
     * Kept as float so slice sweeps are not cut to whole degrees: 360 * 1 / 7f keeps its fraction.
     */
    private float total() {
        float total = 0;
        for (PieItem item : items) total += item.getShare();
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = total();
        // With no items, or all shares zero, nothing is drawn; this also keeps the sweep below
        // from dividing by zero.
        if (total <= 0) return;
        // The smaller side sets the radius, so the pie fits and stays round.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Text and outline scale with the pie: a radius of 100 gives text size 20 and stroke 4.
        textPaint.setTextSize(radius / 5);
        highlightPaint.setStrokeWidth(radius / 25);
        // Canvas angles start at three o'clock and run clockwise, so -90 starts the first slice at
        // twelve.
        float start = -90;
        for (int i = 0; i < items.size(); i++) {
            PieItem item = items.get(i);
            float sweep = 360 * item.getShare() / total;
            slicePaint.setColor(item.getColor());
            canvas.drawArc(oval, start, sweep, true, slicePaint);
            // The outline goes on after the fill and before the label, so the label stays on top.
            if (i == highlighted) canvas.drawArc(oval, start, sweep, true, highlightPaint);
            // The label sits on the slice's middle direction at 65% of the radius. For a first
            // slice of 90 degrees the middle is -45, up and to the right. Adding a third of the
            // text size lowers the baseline so the text sits about centred.
            double middle = Math.toRadians(start + sweep / 2);
            float tx = cx + (float) (Math.cos(middle) * radius * 0.65);
            float ty = cy + (float) (Math.sin(middle) * radius * 0.65) + textPaint.getTextSize() / 3;
            canvas.drawText(item.getLabel(), tx, ty, textPaint);
            start += sweep;
        }
    }

    /**
     * The slice at a point of the view, or NO_SLICE
     */
    private int sliceAt(float x, float y) {
        float total = total();
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        if (total <= 0 || Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 2f) return NO_SLICE;
        // atan2(dx, -dy) measures clockwise from twelve o'clock with screen y pointing down, as
        // the drawing does. A point right of the centre gives 90 and one above it gives 0. Adding
        // 360 and taking % 360 moves negative angles into 0 to 360.
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        float end = 0;
        for (int i = 0; i < items.size(); i++) {
            end += 360 * items.get(i).getShare() / total;
            if (angle < end) return i;
        }
        // Float sums can end a hair under 360, and an angle there goes to the last slice.
        return items.size() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP reports a tap. Returning true for every event keeps the gesture here, so
        // the UP arrives. A tap outside the pie reports NO_SLICE.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            if (pieClickListener != null) pieClickListener.onPieClick(sliceAt(event.getX(), event.getY()));
        }
        return true;
    }
}
