/*
 * Draws a horizontal value slider: a rounded track whose filled part grows with the value, and a
 * teardrop marker below the end of the fill that shows the value as text. setValue, setPercent and
 * dragging all go through setValue, which clamps and snaps to steps and then rebuilds the fill and
 * marker through updateBars. onSizeChanged derives the geometry that updateBars relies on: the
 * track rect, the bar height, the corner radii and the tear scale. Dragging changes the value
 * continuously, but the listener is told only once, when the finger lifts with a value different
 * from the one at touch-down.
 */
package com.oblatix.smartdevicemanager.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.SVGPath;
import com.oblatix.smartdevicemanager.util.TextUtils;

public class EWSlider extends View {
    /**
     * Called from onTouchEvent at ACTION_UP; neither the drag itself nor setValue calls it.
     */
    public interface onSliderChangedListener {
        public void onSliderChanged(EWSlider slider, double value);
    }

    /**
     * Size of the teardrop path in its own units; onSizeChanged scales it so the drawn height is
     * 65% of the view height.
     */
    private static final float TEAR_HEIGHT = 32.7f;
    private static final float TEAR_WIDTH = 27.7f;
    private static final String TEAR_SVG = "M27.7,18.8c0,7.6-6.2,13.8-13.8,13.8S0,26.5,0,18.8S13.8,0,13.8,0S27.7,11.2,27.7,18.8z";
    /**
     * Parsed once and shared by every instance; each view writes a scaled copy into tearPath and
     * leaves this one unchanged.
     */
    private static final Path TEAR_PATH = new SVGPath(TEAR_SVG);

    /**
     * Distance in pixels a pointer must travel from touch-down before the drag direction is
     * decided.
     */
    private static final float POINTER_MOVE_THRESHOLD = 10.0f;

    private double value = 0;
    private double minValue = 0, maxValue = 0, stepValue = 1.0;
    /**
     * The marker uses the trip paints while value is below this; with the default 0 and a minimum
     * of 0 or more, it never does.
     */
    private double tripValue = 0;
    /**
     * Value at ACTION_DOWN, compared at ACTION_UP to decide whether the listener is told.
     */
    private double downValue;

    private Paint hlFill;
    private Paint bgFill, bgStroke;
    private Paint barHLFill, barHLStroke;
    private Paint barFill, barStroke;
    private Paint tearFill, tearStroke;
    private Paint tearTripFill, tearTripStroke;
    private Paint textPaint;

    /**
     * Track bounds set in onSizeChanged: the top 35% of the view, inset left and right by half a
     * tear width so the marker stays inside the view at both ends.
     */
    private RectF rect;
    private PointF textPoint;
    /**
     * hlRadius rounds the full-height track and barRadius the shorter inner bar; barW is the
     * filled width and barH the inner bar height, 5/6 of the track.
     */
    private float barRadius, hlRadius;
    private float barW, barH;

    private Path hlPath;
    private Path bgPath, barHLPath, barPath;
    /**
     * Moves the origin to the end of the fill at the track's bottom edge, so onDraw can draw the
     * centred tear and its text in local coordinates.
     */
    private Matrix tearXform;
    private Path tearPath;
    private String tearText;

    /**
     * When set, the marker shows the ew_off string instead of a number while value equals
     * minValue.
     */
    private boolean minIsOff = false;

    public EWSlider(Context context) {
        super(context);

        init(context, null);
    }

    public EWSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public EWSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        setValue(value, true);
    }

    /**
     * Clamps, then snaps to the nearest step, rounding an exact half step up but never past the
     * maximum. Example: min 0, step 0.5, input 1.3 leaves a remainder of 0.3 (at least 0.25), so it
     * becomes 1.5; input 1.2 becomes 1.0. Bars are rebuilt only when the stored value changes, and
     * drawnow is not consulted.
     */
    public void setValue(double value, boolean drawnow) {
        value = Math.max(minValue, Math.min(maxValue, value));
        double step = ((value - minValue) % stepValue);
        step = step < (0.5 * stepValue) ? -step : (stepValue - step);

        value = Math.min(maxValue, value + step);

        boolean dirty = this.value != value;
        this.value = value;

        if (dirty) {
            updateBars();
            invalidate();
        }
    }

    public double getMaxValue() {
        return maxValue;
    }
    /**
     * Clamps the current value down to the new maximum without snapping it to a step.
     */
    public void setMaxValue(double value) {
        maxValue = value;
        this.value = Math.min(value, this.value);
        invalidate();
    }

    public double getMinValue() {
        return minValue;
    }
    /**
     * Raises the current value to the new minimum if needed, again without snapping it to a step.
     */
    public void setMinValue(double value) {
        minValue = value;
        this.value = Math.max(value, this.value);
        invalidate();
    }

    public double getStepValue() {
        return stepValue;
    }
    /**
     * Snaps the current value to the new step grid; setValue then clamps and snaps once more,
     * which leaves an already snapped value unchanged. Example: min 0, value 7, new step 5 gives a
     * remainder of 2, under 2.5, so 7 becomes 5.
     */
    public void setStepValue(double value) {
        stepValue = value;

        double v = this.value;
        double step = ((v - minValue) % stepValue);
        step = step < (0.5 * stepValue) ? -step : (stepValue - step);
        setValue(v + step);
    }

    public double getTripValue() {
        return tripValue;
    }
    public void setTripValue(double value) {
        tripValue = value;
        invalidate();
    }

    /**
     * Fraction of the range covered, from 0 to 1; an empty or inverted range, such as the default
     * min and max of 0, gives 0.
     */
    public double getPercent() {
        double range = maxValue - minValue;
        if (range > 0) {
            return (value - minValue) / range;
        }
        return 0;
    }

    /**
     * Clamps to 0..1, maps linearly onto the range and passes the result through setValue for
     * stepping. Example: min 10, max 30 and 0.25 give 15.
     */
    public void setPercent(double value) {
        value = Math.min(1.0, value);
        value = Math.max(0, value);
        value = value * (maxValue - minValue);
        value = value + minValue;

        setValue(value);
    }

    public int getTearFillNormal() {
        return tearFill.getColor();
    }
    public void setTearFillNormal(int value) {
        tearFill.setColor(value);
        invalidate();
    }

    public int getTearFillTripped() {
        return tearTripFill.getColor();
    }
    public void setTearFillTripped(int value) {
        tearTripFill.setColor(value);
        invalidate();
    }

    public int getTearStrokeNormal() {
        return tearStroke.getColor();
    }
    public void setTearStrokeNormal(int value) {
        tearStroke.setColor(value);
        invalidate();
    }

    public int getTearStrokeTripped() {
        return tearTripStroke.getColor();
    }

    public void setTearStrokeTripped(int value) {
        tearTripStroke.setColor(value);
        invalidate();
    }

    public void setMinIsOff(boolean value) {
        minIsOff = value;
    }

    private onSliderChangedListener listener;

    public onSliderChangedListener getListener() {
        return listener;
    }
    public void setListener(onSliderChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Every paint gets a 1dp stroke width, which is also the width onSizeChanged uses for the
     * half-stroke inset of the track.
     */
    protected Paint initPaint(Context context, int color, Paint.Style style) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics()));
        p.setStyle(style);
        p.setColor(context.getResources().getColor(color));

        return p;
    }

    /**
     * Paths and paints are created before the attributes are read because setPercent or setValue
     * below may call updateBars, which uses them.
     */
    protected void init(Context context, AttributeSet attrs) {
        hlPath = new Path();

        bgPath = new Path();
        barHLPath = new Path();
        barPath = new Path();

        tearPath = new Path();
        tearXform = new Matrix();

        textPoint = new PointF();

        rect = new RectF();

        hlFill = initPaint(context, R.color.oblatix_slider_hl_fill, Paint.Style.FILL);
        bgFill = initPaint(context, R.color.oblatix_slider_bg_fill, Paint.Style.FILL);
        bgStroke = initPaint(context, R.color.oblatix_slider_bg_stroke, Paint.Style.STROKE);

        barHLFill = initPaint(context, R.color.oblatix_slider_bar_hl_fill, Paint.Style.FILL);
        barHLStroke = initPaint(context, R.color.oblatix_slider_bar_hl_stroke, Paint.Style.STROKE);

        barFill = initPaint(context, R.color.oblatix_slider_bar_fill, Paint.Style.FILL);
        barStroke = initPaint(context, R.color.oblatix_slider_bar_stroke, Paint.Style.STROKE);

        tearFill = initPaint(context, R.color.oblatix_dkblue, Paint.Style.FILL);
        tearStroke = initPaint(context, R.color.oblatix_dkblue, Paint.Style.STROKE);

        tearTripFill = initPaint(context, R.color.oblatix_red, Paint.Style.FILL);
        tearTripStroke = initPaint(context, R.color.oblatix_red, Paint.Style.STROKE);

        textPaint = initPaint(context, R.color.white, Paint.Style.FILL);
        textPaint.setTypeface(TextUtils.getCustomFont("Roboto-Bold"));
        textPaint.setTextAlign(Paint.Align.CENTER);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EWSlider, 0, 0);
        try {
            minValue = a.getFloat(R.styleable.EWSlider_minValue, 0.0f);
            maxValue = a.getFloat(R.styleable.EWSlider_maxValue, 0.0f);
            stepValue = a.getFloat(R.styleable.EWSlider_stepValue, 1.0f);
            tripValue = a.getFloat(R.styleable.EWSlider_tripValue, 0.0f);

            // A percent attribute takes precedence over value; both go through the clamping and
            // stepping setters, so min, max and step have to be read first.
            if (a.hasValue(R.styleable.EWSlider_percent)) {
                setPercent(a.getFloat(R.styleable.EWSlider_percent, 0));
            }
            else {
                setValue(a.getFloat(R.styleable.EWSlider_value, 0));
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Rebuilds the fill paths, the marker position and the marker text from value and the geometry
     * set by onSizeChanged. Example: a track width of 200 and a percent of 0.375 give barW 75.
     * Below the maximum only the left corners are rounded, since Android orders radii top-left,
     * top-right, bottom-right, bottom-left, so the fill ends in a square edge; at the maximum it
     * is rounded on all corners.
     */
    protected void updateBars() {
        barHLPath.reset();
        barPath.reset();

        barW = (float)Math.floor(rect.width() * (float)getPercent());
        RectF hlRect = new RectF(rect.left, rect.top, rect.left + barW, rect.bottom);
        RectF barRect = new RectF(rect.left, rect.top, rect.left + barW, rect.top + barH);

        if (value == maxValue) {
            barHLPath.addRoundRect(hlRect, hlRadius, hlRadius, Path.Direction.CW);
            barPath.addRoundRect(barRect, barRadius, barRadius, Path.Direction.CW);
        }
        else {
            barHLPath.addRoundRect(hlRect, new float[] {
                    hlRadius, hlRadius,
                    0, 0,
                    0, 0,
                    hlRadius, hlRadius,
            }, Path.Direction.CW);

            barPath.addRoundRect(barRect, new float[] {
                    barRadius, barRadius,
                    0, 0,
                    0, 0,
                    barRadius, barRadius,
            }, Path.Direction.CW);
        }

        tearXform.setTranslate(rect.left + barW, rect.bottom);

        float th = TEAR_HEIGHT * tearScale,
                tw = TEAR_WIDTH * tearScale, f;

        // The text is the off label at the minimum when minIsOff is set, one decimal if the step
        // has a fractional part (step 0.5 shows 2.5), and otherwise the value truncated to an
        // integer.
        if (minIsOff && value == minValue && getContext() != null) {
            tearText = getContext().getString(R.string.ew_off);
        } else if (stepValue % 1.0 > 0) {
            tearText = String.format("%.1f", value);
        } else {
            tearText = String.format("%d", (int)value);
        }

        // Text size starts at half the tear height and shrinks by 1 px per pass until the text is
        // no wider than the tear.
        f = th * 0.5f;
        textPaint.setTextSize(f);

        // shrink text until it fits or doesn't have any size left
        while (f > 0 && textPaint.measureText(tearText) > tw) {
            f -= 1;
            textPaint.setTextSize(f);
        }

        // 75% align
        textPoint.set(barW, barH + 0.75f * th);
    }

    private float tearScale;

    /**
     * Recomputes all size-dependent geometry, then calls updateBars so the fill and marker match
     * the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // the tear takes 65% of the view height
        tearScale = (1.0f / TEAR_HEIGHT) * h * 0.65f;
        // Scaling about x 13.85 and then shifting left by 13.85 maps x to tearScale*(x-13.85), so
        // x from 0 to 27.7 spans half a scaled width on each side of x 0, while y is scaled from
        // 0. Example: h 100 gives a tearScale of about 1.99 and a 65 px tear.
        Matrix txf = new Matrix();
        txf.postScale(tearScale, tearScale, 13.85f, 0);
        txf.postTranslate(-13.85f, 0);
        tearPath.reset();
        TEAR_PATH.transform(txf, tearPath);

        float tw = TEAR_WIDTH * tearScale * 0.5f;
        float sw = barStroke.getStrokeWidth();

        // The track fills the top 35% of the height, leaving the rest for the marker that hangs
        // below it; the half-stroke inset keeps outlines from being clipped at the view edges.
        rect.set(tw, 0, w - tw, h * 0.35f);
        rect.inset(sw * 0.5f, sw * 0.5f);

        // Example: a 34 px track gives barH 28, hlRadius 17 and barRadius 14.
        barH = (float)Math.floor(rect.height() * 5.0f / 6.0f);
        hlRadius = (float)Math.floor(rect.height() / 2.0f);
        barRadius = (float)Math.floor(barH / 2.0f);

        hlPath.reset();
        hlPath.addRoundRect(rect, hlRadius, hlRadius, Path.Direction.CW);

        bgPath.reset();
        bgPath.addRoundRect(new RectF(rect.left, rect.top, rect.right, rect.top + barH), barRadius, barRadius, Path.Direction.CW);

        updateBars();
    }

    /**
     * Layers in order: the track, the inner background bar, the highlight fill clipped to the
     * track, the bar fill clipped to the background bar, then the marker. The marker transform is
     * concatenated last without a restore, so anything drawn after it would land in the shifted
     * coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(hlPath, hlFill);

        canvas.drawPath(bgPath, bgFill);
        canvas.drawPath(bgPath, bgStroke);

        canvas.save();
        canvas.clipPath(hlPath);
        canvas.drawPath(barHLPath, barHLFill);
        canvas.drawPath(barHLPath, barHLStroke);
        canvas.restore();

        canvas.save();
        canvas.clipPath(bgPath);

        canvas.drawPath(barPath, barFill);
        canvas.drawPath(barPath, barStroke);
        canvas.restore();

        canvas.concat(tearXform);

        canvas.drawPath(tearPath, value < tripValue ? tearTripFill : tearFill);
        canvas.drawPath(tearPath, value < tripValue ? tearTripStroke : tearStroke);

        float th = TEAR_HEIGHT * tearScale;
        // The baseline sits at 75% of the tear height, and the paint's centre alignment centres
        // the text horizontally on the marker.
        canvas.drawText(tearText, 0, th * 0.75f, textPaint);
    }

    /**
     * Tracks one drag: activePointerId follows the dragging finger, pointerState is 0 while
     * undecided, 1 for horizontal and -1 for vertical, and pointerDown is the touch-down point.
     */
    private int activePointerId;
    private int pointerState = 0;
    private PointF pointerDown;

    /**
     * Returns true for every event while enabled, so the view keeps receiving the gesture; a
     * disabled view returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final int action = MotionEventCompat.getActionMasked(event);
        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                downValue = value;
                pointerState = 0;
                final int pointerIndex = MotionEventCompat.getActionIndex(event);

                float x = MotionEventCompat.getX(event, pointerIndex);
                float y = MotionEventCompat.getY(event, pointerIndex);

                pointerDown = new PointF(x,y);

                // Save the ID of this pointer (for dragging)
                activePointerId =
                        MotionEventCompat.getPointerId(event, /*action index*/pointerIndex);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex =
                        MotionEventCompat.findPointerIndex(event, activePointerId);

                // Direction is fixed once the pointer moves more than 10 px. Mostly horizontal (1)
                // drags; mostly vertical (-1) ignores the rest of the gesture. ACTION_UP and the
                // next ACTION_DOWN reset it.
                if (pointerState == 0 && pointerDown != null) {
                    float x = MotionEventCompat.getX(event, pointerIndex);
                    float y = MotionEventCompat.getY(event, pointerIndex);
                    PointF pointerMove = new PointF(x - pointerDown.x, y - pointerDown.y);
                    if (pointerMove.length() > POINTER_MOVE_THRESHOLD) {
                        boolean moveRight = Math.abs(pointerMove.x) > Math.abs(pointerMove.y);
                        pointerState = (moveRight ? 1 : -1);
                    }
                }

                if (pointerState == 1) {
                    // The x offset within the track becomes a fraction, and setPercent clamps
                    // positions past either end. Example: rect.left 16, width 200 and x 116 give
                    // 0.5. Asking the parent not to intercept keeps a scrolling container from
                    // taking over the horizontal drag.
                    setPercent((MotionEventCompat.getX(event, pointerIndex) - rect.left) / (rect.width()));
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // The active pointer lifted: the drag goes on with another one still down.
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                if (MotionEventCompat.getPointerId(event, pointerIndex) == activePointerId) {
                    activePointerId = MotionEventCompat.getPointerId(event, pointerIndex == 0 ? 1 : 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Only a net change since touch-down is reported, so dragging away and back to the
                // starting value notifies nothing.
                if (listener != null && value != downValue) {
                    listener.onSliderChanged(this, value);
                }
                pointerState = 0;
                pointerDown = null;
                break;
            }

        }
        return true;
    }
}
