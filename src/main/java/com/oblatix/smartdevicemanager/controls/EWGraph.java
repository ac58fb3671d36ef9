/*
 * Draws a line graph of numeric readings as a custom view, with dots at each point, a light grid,
 * numeric y labels on the left and text x labels below that are rotated in day mode when crowded.
 * Data arrives in one of two ways: graphBy asks the datapoint service for cumulative readings over
 * a day, week, month or year and turns them into per-interval increases, while addLiveDataPoint
 * appends one current reading to a rolling window. Both fill the shared values, xLabels and
 * maxValue fields and then call updateGraph. updateGraph turns that state into pixel metrics and
 * paths, and onDraw only paints those paths and labels. onSizeChanged reruns updateGraph with the
 * stored state, so data that arrived before layout is drawn once the view has a size.
 */
package com.oblatix.smartdevicemanager.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaDatapoint;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaProperty;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EWGraph extends View {

    public interface GraphCallback {
        void complete();
    }

    /**
     * In day mode data points are 45 minutes apart and labels 150 minutes apart, and 150 / 45 is
     * this same ratio of about 3.33, so label spacing is this multiple of point spacing.
     */
    public static final float DAY_RANGE_RATIO = 1.0f / 0.3f;

    public static final int GRAPH_BY_DAY   = 0;
    public static final int GRAPH_BY_WEEK  = 1;
    public static final int GRAPH_BY_MONTH = 2;
    public static final int GRAPH_BY_YEAR  = 3;
    public static final int GRAPH_LIVE     = 4;

    public static final int DAY_RANGE_MINUTES = 45;
    public static final int DAY_LABEL_RANGE_MINUTES = 150;

    /**
     * yStep is ceil(scaleMax / 15) and labels run while below scaleMax, so there are never more
     * than 15 y labels.
     */
    public    static final int    MAX_Y_STEPS      = 15;
    /**
     * Floor for maxValue, so a flat or empty series still gets a scale of 0 to 5.
     */
    public    static final int    MIN_Y_VALUE      = 5;
    /**
     * Live mode holds at most this many values, and its x spacing is sized for this many points
     * even before that many exist.
     */
    public    static final int    MIN_LIVE_VALUES  = 15;
    public    static final int    MAX_LIVE_VALUES  = 2 * MIN_LIVE_VALUES;

    /**
     * Pixel distance between neighbouring y labels and grid rows; xDelta is the pixel distance
     * between x labels, which in day mode differs from the spacing of the data points.
     */
    private float yDelta = 0.0f;
    private float xDelta = 0.0f;

    private float  dotRadius;
    private float  margin;
    private PointF origin     = new PointF();
    /**
     * Rotation of the x labels in radians, zero unless day labels are wider than their spacing.
     */
    private float  xRot       = 0.0f;
    /**
     * How far below the axis each x label baseline sits: the tallest ascent of any label plus half
     * the extra drop caused by rotation.
     */
    private float  xAxisYOffset = 0.0f;

    /**
     * Reused for each x label so that no matrix is allocated during drawing.
     */
    private Matrix rotM = new Matrix();

    private Path   graphLines;
    private Path   graphDots;
    private Path   graphGrid;

    private Paint  graphStroke;
    private Paint  graphFill;
    private Paint  gridPaint;
    private Paint  xAxisPaint;
    private Paint  yAxisPaint;

    private List<String> xLabels  = new ArrayList<>();
    private List<String> yLabels  = new ArrayList<>();
    private List<Number> values   = new ArrayList<>();

    private float  maxValue = MIN_Y_VALUE;
    private int    graphBy  = GRAPH_BY_DAY;

    public EWGraph(Context context) {
        super(context);
        init(context, null);
    }

    public EWGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EWGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Outline or fill paint with a 1dp stroke width; color is a color resource id, not a color
     * value.
     */
    protected Paint initPaint(Context context, int color, Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
        paint.setStyle(style);
        paint.setColor(context.getResources().getColor(color));
        return paint;
    }

    /**
     * Text paint at 8sp; alignment decides where the drawn text sits relative to the x it is
     * given.
     */
    protected Paint initPaint(Context context, int color, Typeface typeface, Paint.Align align) {
        Paint paint = initPaint(context, color, Paint.Style.FILL);
        paint.setTypeface(typeface);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, context.getResources().getDisplayMetrics()));
        paint.setTextAlign(align);
        return paint;
    }

    protected void init(Context context, AttributeSet attrs) {

        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, context.getResources().getDisplayMetrics());

        graphLines = new Path();
        graphDots = new Path();
        graphGrid = new Path();

        graphStroke = initPaint(context, R.color.oblatix_dkblue, Paint.Style.STROKE);
        graphFill   = initPaint(context, R.color.white,             Paint.Style.FILL);
        gridPaint   = initPaint(context, R.color.oblatix_ltgrey, Paint.Style.STROKE);
        xAxisPaint  = initPaint(context, R.color.oblatix_dkblue, TextUtils.getCustomFont("Roboto"), Paint.Align.CENTER);
        yAxisPaint  = initPaint(context, R.color.oblatix_dkblue, TextUtils.getCustomFont("Roboto-Bold"), Paint.Align.RIGHT);

        // In the layout editor there is no device to query, so 20 random points in live mode stand
        // in as preview data.
        if (isInEditMode()) {
            maxValue = MIN_Y_VALUE;
            values.clear();
            xLabels.clear();
            for (int i = 0; i < 20; ++i) {
                final double value = 100 * Math.random();
                maxValue = Math.max((float) value, maxValue);
                values.add(value);
                xLabels.add(String.format("%d", i));
            }
            graphBy = GRAPH_LIVE;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // updateGraph divides by the view size, so it is skipped until the view has a real width
        // and height.
        if ((w > 0) && (h > 0)) {
            updateGraph(maxValue, w, h, graphBy);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(graphGrid, gridPaint);

        canvas.drawPath(graphLines, graphStroke);

        // Dots are filled white first and then outlined, which hides the line segments under each
        // dot.
        canvas.drawPath(graphDots, graphFill);
        canvas.drawPath(graphDots, graphStroke);

        // y labels go upward from the origin, one per yDelta, and are right-aligned a margin to
        // the left of the axis.
        if (yLabels != null) {
            float y = origin.y;
            float x = origin.x - margin;
            for (final String key: yLabels) {
                canvas.drawText(key, x, y, yAxisPaint);
                y -= yDelta;
            }
        }

        if (xLabels != null) {
            float x = origin.x;
            float y = origin.y + margin + xAxisYOffset;
            final float degrees = (float) Math.toDegrees(xRot);
            for (final String key: xLabels) {
                // Each label is rotated around its own anchor point; save and restore keep one
                // label's rotation from adding onto the next.
                canvas.save();
                rotM.reset();
                rotM.setRotate(degrees, x, y);
                canvas.concat(rotM);
                canvas.drawText(key, x, y, xAxisPaint);
                canvas.restore();
                x += xDelta;
            }
        }
    }

    protected void updateGraph(final float newMax, final float w, final float h, final int graphByRange) {

        graphBy = graphByRange;
        // With no size nothing can be laid out, and the stored data is drawn by onSizeChanged
        // later.
        if ((w == 0) || (h == 0) || values.isEmpty()) {
            if (values.isEmpty()) {
                // nothing to plot: what an earlier update drew goes
                yLabels.clear();
                graphLines.reset();
                graphDots.reset();
                invalidate();
            }
            return;
        }

        // determine basic scale
        final float scaleMax = (float) Math.floor(newMax * 1.25);
        final float yStep  = ((float) Math.ceil(scaleMax / MAX_Y_STEPS));

        // build up y axis labels
        yLabels.clear();
        for (float value = 0; value < scaleMax; value += yStep) {
            yLabels.add(String.format("%d", (int) value));
        }

        // find width of y labels using the largest such label (only)
        float yLabelWidth = 0.0f;
        if (!yLabels.isEmpty()) {
            final String lastLabel = yLabels.get(yLabels.size() - 1);
            yLabelWidth = yAxisPaint.measureText(lastLabel);
        }

        // calculate metrics of x labels by computing each label separately
        xAxisYOffset = 0.0f;
        float maxLabelWidth = 0.0f;
        float maxLabelHeight = 0.0f;
        final Rect labelRect = new Rect();
        // Height and width come from the largest label of all; xAxisYOffset takes the largest
        // distance from baseline to top so that no label overlaps the axis.
        for (final String label: xLabels) {
            xAxisPaint.getTextBounds(label, 0, label.length(), labelRect);
            maxLabelWidth = Math.max(maxLabelWidth, labelRect.width());
            maxLabelHeight = Math.max(maxLabelHeight, labelRect.height());
            xAxisYOffset = Math.max(xAxisYOffset, -labelRect.top);
        }

        // calculate origin for graph
        final float xAxisLabelSpace = margin + maxLabelWidth;
        // x labels are centered on their point, so the first one needs half its width left of the
        // axis; the origin leaves room for that or for the y labels, whichever is wider.
        origin.x = (float) Math.ceil(margin + Math.max(yLabelWidth, 0.5f * xAxisLabelSpace));

        // calculate xDelta
        int xParts = values.size() - 1;
        // Fixing live mode at 14 or more gaps keeps point spacing steady while the window fills
        // up, with the first points drawn from the left.
        if (graphBy == GRAPH_LIVE) {
            xParts = Math.max(xParts, MIN_LIVE_VALUES - 1);
        }
        // Width left for data after the origin, half of a label at the right end and the margin,
        // split into equal gaps between points.
        final float xVirtDelta = (w - origin.x - 0.5f * xAxisLabelSpace - margin) / xParts;
        xDelta = xVirtDelta * (graphBy == GRAPH_BY_DAY ? DAY_RANGE_RATIO : 1.0f);

        // calculate rotation and resulting height of x axis labels
        xRot = (xAxisLabelSpace > xDelta) && (graphBy == GRAPH_BY_DAY) ? (float) Math.acos((xDelta / (0.5 * xAxisLabelSpace)) * 0.5) : 0.0f;
        final float yRotOffset = xAxisLabelSpace * (float) Math.sin(xRot);
        xAxisYOffset += (float) Math.floor(0.5f * yRotOffset);

        // calculate origin
        origin.y = (float) Math.floor(h - margin - maxLabelHeight - yRotOffset);

        // calculate yDelta
        yDelta = (float) Math.ceil(origin.y / yLabels.size());

        // calculate yScale (how to scale values from values.get(idx) to point in graph)
        final float yScale = yDelta / yStep;

        // draw x grid
        graphGrid.reset();
        // One horizontal line per y label, running from the axis to the right edge.
        for (float y = origin.y, idy = 0; idy < yLabels.size(); ++idy, y -= yDelta) {
            graphGrid.moveTo(origin.x, y);
            graphGrid.lineTo(w, y);
        }
        // draw y grid
        for (float x = origin.x, idx = 0; idx < xLabels.size(); ++idx, x += xDelta) {
            graphGrid.moveTo(x, origin.y);
            graphGrid.lineTo(x, 0);
        }

        graphLines.reset();
        graphDots.reset();
        for (int idx = 0; idx < values.size(); ++idx) {
            final float scaledY = (float) Math.ceil(values.get(idx).floatValue() * yScale);
            final float y = origin.y - scaledY;
            // Points use the data spacing xVirtDelta, which in day mode is smaller than the label
            // spacing xDelta.
            final float x = origin.x + (float) Math.ceil(idx * xVirtDelta);
            if (idx == 0) {
                graphLines.moveTo(x, y);
            } else {
                graphLines.lineTo(x, y);
            }
            graphDots.addCircle(x, y, dotRadius, Path.Direction.CW);
        }

        invalidate();
    }

    public void graphBy(final int dateRange, final DateTime targetDate, final AylaDevice device, final String propertyName, final GraphCallback completed) {

        // With no device or no matching property this returns at once and completed is not called.
        if (device == null) {
            return;
        }

        final AylaProperty property = device.getProperty(propertyName);
        if (property == null) {
            return;
        }

        // set callback for when datapoints have been retrieved
        final Callback<AylaDatapoint.TimeRangeResult> datapointCallback = new Callback<AylaDatapoint.TimeRangeResult>() {
            @Override
            public void success(AylaDatapoint.TimeRangeResult result, Response response) {

                values.clear();
                maxValue = MIN_Y_VALUE;

                float lastValue = 0;
                float volumeFactor = (float) device.volumeConversion();
                int idx = 0;
                // Each time range's last datapoint is taken as a cumulative reading, and the
                // plotted value is its increase over the previous range, never below 0. The first
                // range only sets the baseline, so N ranges give N - 1 values. Example: last
                // readings 100, 130, an empty range, 170 give 30, 0 and 40, each times
                // volumeFactor.
                for (AylaDatapoint.TimeRangeResult.FilteredDatapoints.TimeRange range : result.filteredDatapoints.timeRanges) {
                    AylaDatapoint datapoint = range.datapoints.size() > 0 ? range.datapoints.get(range.datapoints.size() - 1) : null;
                    double numDelta = 0.0f;
                    if (datapoint != null) {
                        final float gallonsAtEndWithOffset = datapoint.getValue().floatValue();
                        if ((lastValue == 0) && (idx > 0)) {
                            // since last sample is used, artificially prepend first value with
                            // first value in subsequent range to remove this same value used for
                            // the last value in the previous time range
                            lastValue = range.datapoints.get(0).getValue().floatValue();
                        }
                        final float volumeDeltaDueToAccum = gallonsAtEndWithOffset - lastValue;
                        lastValue = gallonsAtEndWithOffset;
                        numDelta = Math.max(0, volumeDeltaDueToAccum);
                    }
                    if (idx++ > 0) {
                        values.add(volumeFactor * numDelta);
                        maxValue = (float) Math.max(maxValue, volumeFactor * numDelta);
                    }
                }

                // Uses the size at the time the reply arrives; if the view has no size yet,
                // onSizeChanged draws the stored values later.
                updateGraph(maxValue, getWidth(), getHeight(), dateRange);

                if (completed != null) {
                    completed.complete();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // After a failure the value paths and y labels are cleared, which leaves an empty
                // plot.
                values.clear();
                updateGraph(MIN_Y_VALUE, getWidth(), getHeight(), dateRange);

                if (completed != null) {
                    completed.complete();
                }
            }
        };

        // construct from and to time range - start times are rounded down to a day boundary
        final DateTimeZone timeZone = device.getTimeZone();
        final int dayDiff = 1;
        // Midnight of the target date in the device's time zone, not the phone's.
        final DateTime fromTime = new DateTime(targetDate.getYear(), targetDate.getMonthOfYear(), targetDate.getDayOfMonth(), 0, 0, timeZone);
        final DateTime toTime   = fromTime.plusDays(dayDiff);
        DateTime startTime = fromTime;
        DateTime stopTime  = toTime;

        String labelFormat = device.getTimeFormatString();
        int rangeMins = DAY_RANGE_MINUTES;
        int labelRangeMins = DAY_LABEL_RANGE_MINUTES;
        switch (dateRange) {
            case GRAPH_BY_DAY: {
                rangeMins = DAY_RANGE_MINUTES;
                labelRangeMins = DAY_LABEL_RANGE_MINUTES;
            } break;
            case GRAPH_BY_WEEK: {
                // go to the beginning of the week
                labelRangeMins = 1440;
                rangeMins      = labelRangeMins;
                labelFormat    = "EEE";
                // Joda numbers Monday 1 to Sunday 7, so modulo 7 maps Sunday to 0 and weeks start
                // on Sunday. Example: Wednesday (3) steps back 3 days.
                final int dayOffset = startTime.getDayOfWeek() % 7;
                startTime = startTime.minusDays(dayOffset);
                stopTime = startTime.plusDays(7);
            } break;
            case GRAPH_BY_MONTH: {
                labelRangeMins = 1440;
                rangeMins      = labelRangeMins;
                labelFormat    = "d";
                startTime = new DateTime(startTime.getYear(), startTime.getMonthOfYear(), 1, 0, 0, timeZone);
                stopTime  = startTime.plusMonths(1);
            } break;
            case GRAPH_BY_YEAR: {
                labelRangeMins = 1;             // not used
                rangeMins      = labelRangeMins;  // not used
                labelFormat    = "MMM";
                startTime = new DateTime(startTime.getYear(), 1, 1, 0, 0, timeZone);
                stopTime  = startTime.plusYears(1);
            } break;
            default: {
                labelRangeMins = 1440;
                rangeMins      = labelRangeMins;
            } break;
        }

        // create list of labels
        xLabels.clear();
        DateTime time = new DateTime(startTime);
        if (dateRange == GRAPH_BY_WEEK || dateRange == GRAPH_BY_MONTH) {
            // week and month labels start one hour into the day
            time = time.plusHours(1);
        }
        // Day mode produces labels every 150 minutes from midnight, ten of them; week makes 7,
        // month one per day, and year 12 month names.
        for (; time.isBefore(stopTime); ) {
            DateTime dateTime = time.toDateTime(timeZone);
            xLabels.add(dateTime.toString(labelFormat).toLowerCase());
            if (dateRange == GRAPH_BY_YEAR) {
                // month by month
                time = time.plusMonths(1);
            } else {
                // step by the label range
                time = time.plusMinutes(labelRangeMins);
            }
        }

        // query for datapoints
        final DateTime startTimeUTC = startTime.toDateTime(DateTimeZone.UTC);
        final DateTime stopTimeUTC  = stopTime .toDateTime(DateTimeZone.UTC);
        if (dateRange == GRAPH_BY_YEAR) {
            AylaDatapoint.queryByYear(property, startTimeUTC, datapointCallback);
        } else {
            AylaDatapoint.queryByRange(property, startTimeUTC, stopTimeUTC, rangeMins, datapointCallback);
        }
    }

    public void addLiveDataPoint(final AylaDevice device, final String propertyName) {

        // The window is trimmed before a point is added, so it keeps at most 15 values, with
        // values and labels removed and added in pairs.
        if (values.size() >= MIN_LIVE_VALUES) {
            values.remove(0);
            xLabels.remove(0);
        }

        if (device == null) {
            return;
        }

        final float curValue = device.getConvertedPropertyValueWithName(propertyName, 0).floatValue() * (float) device.volumeConversion();
        values.add(curValue);
        // maxValue is not lowered here, so the scale still reflects the peak of points that have
        // scrolled out of the window.
        maxValue = Math.max(maxValue, curValue);

        // add new target position to end of list
        final DateTimeZone timeZone = device.getTimeZone();
        final DateTime nowTime = DateTime.now(timeZone);
        String timeFormat = device.getTimeFormatString();
        String timeString = nowTime.toString(timeFormat).toLowerCase();

        // show the time label only if it differs from the last non-empty label
        boolean showCurrentPoint = true;
        String lastValidTimeString = null;
        // Walks back from the newest label to the last non-empty one; it stays null only when
        // there are no labels. Example: labels "10:01", "", "" and a current time of "10:01" leave
        // the new label blank.
        for (int idx = xLabels.size() - 1; (idx >= 0) && !(lastValidTimeString = xLabels.get(idx)).isEmpty(); --idx);
        if ((lastValidTimeString != null) && timeString.equalsIgnoreCase(lastValidTimeString)) {
            // same time as the last shown label so leave this label blank
            showCurrentPoint = false;
        }
        if (!showCurrentPoint) {
            timeString = "";
        }
        xLabels.add(timeString);

        // Live mode is passed in explicitly, so a view that showed a date range switches to live
        // spacing here.
        updateGraph(maxValue, getWidth(), getHeight(), GRAPH_LIVE);
    }
}
