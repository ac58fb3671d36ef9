/*
 * Draws a two-option switch split into left and right halves, each filled and labelled with its
 * own paints, with a stroked border around the half that is not selected. The selection is held in
 * toggledLeft and changes through the setters or a touch-down on either half; either way
 * updatePaths rebuilds the shapes and the view redraws, and the listener is called only for
 * touches that change the side. init reads colours, texts, text size, border and the enabled flag
 * from EWToggleSwitch attributes, and onSizeChanged positions both labels once the size is known.
 */
package com.oblatix.smartdevicemanager.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.TextUtils;

public class EWToggleSwitch extends View {
    /**
     * Called after a touch switches sides; setToggledLeft and setToggledRight do not call it.
     */
    public interface OnToggledListener {
        void onToggled(EWToggleSwitch toggleSwitch);
    }

    private String leftText = "Left";
    private Paint leftFill;
    private Paint leftSelectedFill;

    private Paint leftTextFill;
    private Paint leftTextSelectedFill;
    private Path leftPath;

    private String rightText = "Right";
    private Paint rightFill;
    private Paint rightSelectedFill;
    private Paint rightTextFill;
    private Paint rightTextSelectedFill;
    private Path rightPath;

    private PointF leftTextCenter = new PointF();
    private PointF rightTextCenter = new PointF();

    private Paint borderFill;
    private Path borderPath;

    OnToggledListener listener;

    /**
     * True when the left half is selected and false when the right half is, so exactly one side is
     * selected at any time.
     */
    private boolean toggledLeft = true;
    private boolean enabled = true;

    private float borderRadius = 0;
    private float borderSize = 0;

    public EWToggleSwitch(Context context) {
        super(context);

        init(context, null);
    }

    public EWToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public EWToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public boolean isToggledLeft() {
        return toggledLeft;
    }
    public void setToggledLeft(boolean value) {
        toggledLeft = value;

        updatePaths();
        invalidate();
    }

    public boolean isToggledRight() {
        return !toggledLeft;
    }
    public void setToggledRight(boolean value) {
        setToggledLeft(!value);
    }

    /**
     * Both overrides read and write the local enabled field rather than View's own state;
     * onTouchEvent checks this field, and setEnabled only redraws.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public void setEnabled(boolean value) {
        enabled = value;
        invalidate();
    }

    /**
     * Base overload: a paint whose colour comes from the attribute at index color, or defColor
     * when that attribute is unset.
     */
    protected Paint initPaint(TypedArray a, int color, int defColor, Paint.Style style) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(a.getColor(color, defColor));
        p.setStyle(style);

        return p;
    }

    protected Paint initPaint(TypedArray a, int color, int defColor) {
        return initPaint(a, color, defColor, Paint.Style.FILL);
    }

    /**
     * Stroke paint whose width comes from the stroke attribute, falling back to strokeDefault.
     */
    protected Paint initPaint(TypedArray a, int color, int defColor, int stroke, float strokeDefault) {
        Paint p = initPaint(a, color, defColor, Paint.Style.STROKE);
        p.setStrokeWidth(a.getDimension(stroke, strokeDefault));

        return p;
    }

    /**
     * Label paint: the text size comes from android:textSize, else offDefault, and the text is
     * centred so the x given to drawText is the middle of the label.
     */
    protected Paint initPaint(TypedArray a, int color, int defColor, Typeface font, float offDefault) {
        Paint p = initPaint(a, color, defColor, Paint.Style.FILL);
        p.setTypeface(font);
        p.setTextSize(a.getDimension(R.styleable.EWToggleSwitch_android_textSize, offDefault));
        p.setTextAlign(Paint.Align.CENTER);

        return p;
    }

    /**
     * Has to run before the first layout, since onSizeChanged and onDraw use the texts and paints
     * it sets.
     */
    public void init(Context context, AttributeSet attrs) {
        leftPath = new Path();
        rightPath = new Path();

        borderPath = new Path();

        float defBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
        float defOnSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        float defOffSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        float defRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());

        Typeface font = null;
        // The layout editor preview gets the system bold face instead of the custom font lookup.
        if (isInEditMode()) {
            font = Typeface.DEFAULT_BOLD;
        }
        else {
            font = TextUtils.getCustomFont("Roboto-Bold");
        }

        TypedArray a;

        // Without attributes, only the theme's values or the defaults below apply.
        if (attrs != null) {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EWToggleSwitch, 0, 0);
        }
        else {
            a = context.getTheme().obtainStyledAttributes(R.styleable.EWToggleSwitch);
        }

        try {
            leftText = a.getString(R.styleable.EWToggleSwitch_leftText);
            if (leftText == null) {
                leftText = "Left";
            }
            // Labels longer than 8 characters default to 14sp instead of 16sp; the default is used
            // only when android:textSize is unset.
            float leftDefOnSize = leftText.length() > 8 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()) : defOffSize;
            rightText = a.getString(R.styleable.EWToggleSwitch_rightText);
            if (rightText == null) {
                rightText = "Right";
            }
            float rightDefOnSize = rightText.length() > 8 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()) : defOnSize;

            boolean upperText = a.getBoolean(R.styleable.EWToggleSwitch_android_textAllCaps, false);
            if (upperText) {
                leftText = leftText.toUpperCase();
                rightText = rightText.toUpperCase();
            }

            leftFill = initPaint(a, R.styleable.EWToggleSwitch_leftFill, Color.WHITE);
            leftSelectedFill = initPaint(a, R.styleable.EWToggleSwitch_leftSelectedFill, Color.TRANSPARENT);
            leftTextFill = initPaint(a, R.styleable.EWToggleSwitch_leftTextFill, Color.TRANSPARENT, font, leftDefOnSize);
            leftTextSelectedFill = initPaint(a, R.styleable.EWToggleSwitch_leftTextSelectedFill, Color.WHITE, font, leftDefOnSize);
            rightFill = initPaint(a, R.styleable.EWToggleSwitch_rightFill, Color.WHITE);
            rightSelectedFill = initPaint(a, R.styleable.EWToggleSwitch_rightSelectedFill, Color.TRANSPARENT);
            rightTextFill = initPaint(a, R.styleable.EWToggleSwitch_rightTextFill, Color.TRANSPARENT, font, rightDefOnSize);
            rightTextSelectedFill = initPaint(a, R.styleable.EWToggleSwitch_rightTextSelectedFill, Color.WHITE, font, rightDefOnSize);
            borderFill = initPaint(a, R.styleable.EWToggleSwitch_borderFill, Color.TRANSPARENT, R.styleable.EWToggleSwitch_borderSize, defBorder);

            // The same borderSize attribute sets both the border paint's width and this value,
            // which updatePaths uses to inset the border by half its width.
            borderSize = a.getDimension(R.styleable.EWToggleSwitch_borderSize, defBorder);
            borderRadius = a.getDimension(R.styleable.EWToggleSwitch_borderRadius, defRadius);

            enabled = a.getBoolean(R.styleable.EWToggleSwitch_android_enabled, true);
        } finally {
            a.recycle();
        }
    }

    /**
     * Uses the view's current width and height, so every path is empty before the first layout.
     * radii rounds only the left corners and radii2 only the right ones, since Android orders
     * radii top-left, top-right, bottom-right, bottom-left, so the two halves form one rounded
     * outline.
     */
    protected void updatePaths() {
        float w = getWidth();
        float h = getHeight();

        float half = w / 2.0f;
        float b = borderSize * 0.5f;

        float radii[] = new float[] {
            borderRadius, borderRadius,
            0, 0,
            0, 0,
            borderRadius, borderRadius
        };

        float radii2[] = new float[] {
            0, 0,
            borderRadius, borderRadius,
            borderRadius, borderRadius,
            0, 0
        };

        leftPath.reset();
        rightPath.reset();

        borderPath.reset();

        RectF leftRect = new RectF(0, 0, half, h);
        RectF rightRect = new RectF(half, 0, w, h);

        // The border goes around the half that is not selected, inset by half the border width so
        // the stroke stays inside the view. Example: width 200 and border 2 with the left side
        // selected give a border rectangle from x 101 to 199.
        if (toggledLeft) {
            leftPath.addRoundRect(leftRect, radii, Path.Direction.CW);
            rightPath.addRoundRect(rightRect, radii2, Path.Direction.CW);
            borderPath.addRoundRect(new RectF(half + b, b, w - b, h - b), radii2, Path.Direction.CW);
        }
        else {
            leftPath.addRoundRect(leftRect, radii, Path.Direction.CW);
            rightPath.addRoundRect(rightRect, radii2, Path.Direction.CW);
            borderPath.addRoundRect(new RectF(b, b, half - b, h - b), radii, Path.Direction.CW);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updatePaths();

        // X is the middle of each side
        // Y centers the text vertically in the view
        Rect text = new Rect();
        float quarter = w / 4.0f;

        // Text bounds are relative to the baseline, so subtracting centerY places the baseline
        // where the glyphs are centred vertically. Example: h 40 with bounds top -12 and bottom 0
        // gives centerY -6 and a baseline at 26.
        leftTextFill.getTextBounds(leftText, 0, leftText.length(), text);
        leftTextCenter.set(quarter, h / 2.0f - text.centerY());

        rightTextFill.getTextBounds(rightText, 0, rightText.length(), text);
        rightTextCenter.set(quarter * 3, h / 2.0f - text.centerY());
    }

    /**
     * Draws the words as stacked lines one text size apart around location, raising the first
     * baseline by half a text size for each extra line. Example: two lines at size 16 around y 26
     * get baselines at 18 and 34.
     */
    private void drawCenteredText(Canvas canvas, String[] text, PointF location, Paint paint) {
        float offsetY = (text.length - 1) * (paint.getTextSize()/2.0f);
        float startOffset = location.y - offsetY;
        for (int i = 0; i < text.length; i++) {
            float lineY = startOffset + paint.getTextSize() * i;
            canvas.drawText(text[i], location.x, lineY, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each space starts a new line, so a two-word label is drawn as two lines.
        String leftLines[] = leftText.split(" ");
        String rightLines[] = rightText.split(" ");

        // The unselected half uses its normal fill and text paint, and the selected half its
        // selected ones; the border is drawn last so it sits on top.
        if (toggledLeft) {
            canvas.drawPath(rightPath, rightFill);
            canvas.drawPath(leftPath, leftSelectedFill);

            drawCenteredText(canvas, leftLines, leftTextCenter, leftTextSelectedFill);
            drawCenteredText(canvas, rightLines, rightTextCenter, rightTextFill);
        }
        else {
            canvas.drawPath(leftPath, leftFill);
            canvas.drawPath(rightPath, rightSelectedFill);

            drawCenteredText(canvas, leftLines, leftTextCenter, leftTextFill);
            drawCenteredText(canvas, rightLines, rightTextCenter, rightTextSelectedFill);
        }

        canvas.drawPath(borderPath, borderFill);
    }

    /**
     * Only ACTION_DOWN changes the selection: a touch left of the middle selects left, anything
     * else selects right. The listener fires only when the side actually changes, and the event is
     * still passed to View's handler, whose result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean toggledLeft = event.getX() < getWidth() / 2.0f;
            boolean dirty = this.toggledLeft != toggledLeft;
            setToggledLeft(toggledLeft);

            if (dirty && listener != null) {
                listener.onToggled(this);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }
}
