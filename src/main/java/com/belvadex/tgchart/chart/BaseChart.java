/*
 * Draws one polyline per enabled data line, scaled into a chart area inside the view's padding.
 * setData, setEnabledLines and setViewport change the visible time range or lines, then
 * updateYRange scans the visible points for value extremes, sets the Y minimum, hands the maximum
 * to an animator and marks the view dirty. On the next onDraw the animator is advanced, and if
 * anything is dirty the bounds and one Path per enabled line are rebuilt before drawing.
 * Subclasses hook in through onViewportChanged, onDataReady, drawBackground and drawOverlay. Both
 * axes hold the same bounds RectF, so rewriting it in onDraw moves both mappings at once.
 */
package com.belvadex.tgchart.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belvadex.tgchart.R;
import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;

public class BaseChart extends View
{
    private ChartData data;
    private Path[] paths;
    private TimeZone timeZone = TimeZone.getTimeZone("UTC");

    // Chart area, static within view bounds
    private RectF bounds = new RectF();
    // Time and value axes mapped onto the chart area
    private TimeAxis axisX = new TimeAxis(bounds);
    private ValueAxis axisY = new ValueAxis(bounds);
    // View needs recalculate
    private boolean dirty = true;
    /**
     * Null means every line is enabled; otherwise only lines whose key is in the set are shown and
     * counted for the Y range.
     */
    private Set<String> enabledLines = null;
    private float density;
    private Paint paint;
    /**
     * False until the first dirty pass in onDraw finishes, so a Y range set before the first draw
     * is applied at once instead of animated.
     */
    boolean animateY = false;
    /**
     * Animates the top of the value axis; onDraw copies its current value into axisY.max on each
     * dirty pass.
     */
    private IntAnimator yAnimator;

    private void markDirty()
    {
        // The flag makes the next onDraw recompute bounds and paths instead of redrawing the
        // cached ones.
        dirty = true;
        invalidate();
    }

    protected void onViewportChanged() {}

    protected void onDataReady() {}

    protected void drawBackground(Canvas canvas) {}

    protected void drawOverlay(Canvas canvas) {}

    protected float getChartPaddingTop() {
        return 2 * density;
    }
    protected float getChartPaddingBottom() {
        return 2 * density;
    }

    // Animation duration in milliseconds
    long getAnimDuration() {
        return animDuration;
    }

    private long animDuration;

    TimeAxis getAxisX()
    {
        return axisX;
    }

    ValueAxis getAxisY() {
        return axisY;
    }

    public RectF getChartBounds()
    {
        return bounds;
    }

    public ChartData getData() {
        return data;
    }

    Paint getStrokePaint()
    {
        return paint;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    // Recalculate Y extremes when X Min/Max change
    private void updateYRange()
    {
        // Start from opposite extremes so the first visible value replaces both.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        // No data yet
        if (data!=null)
            // For each timestamp
            for (int xIndex = 0; xIndex < data.xValues.length; xIndex++)
            {
                long xValue = data.xValues[xIndex];
                // Only consider the visible part
                if (xValue < axisX.min || xValue > axisX.max)
                    continue;

                // For each line
                for (int lineIndex = 0; lineIndex < data.lines.length; lineIndex++)
                {
                    ChartLine line = data.lines[lineIndex];
                    // Only consider enabled lines
                    if (!isLineEnabled(line.key))
                        continue;

                    // yValues runs parallel to xValues, so xIndex picks this line's value at the
                    // same timestamp.
                    int yValue = line.yValues[xIndex];
                    // New extremes
                    if (yValue < min)
                        min = yValue;
                    if (yValue > max)
                        max = yValue;
                }
            }

        // min is still MAX_VALUE when no point is both inside the viewport and on an enabled line,
        // e.g. all lines hidden; the axis then keeps its previous range.
        if (min != Integer.MAX_VALUE)
        {
            // With fixedYMin at its initial 0 the axis starts at zero rather than at the visible
            // minimum; only the maximum is animated.
            axisY.min = fixedYMin != null ? fixedYMin : min;
            yAnimator.setTarget(max, animateY);
        }

        markDirty();
    }

    protected boolean isAnimating()
    {
        return yAnimator.isAnimating();
    }

    protected void tickAnimation(long ms)
    {
        // Runs at the start of onDraw, so a changed maximum marks the view dirty and the paths are
        // rebuilt for this same frame.
        if (yAnimator.advance(ms))
            markDirty();
    }

    final boolean isLineEnabled(String key) {
        return enabledLines == null || enabledLines.contains(key);
    }

    private Integer fixedYMin = 0;

    public final void setViewport(long min, long max)
    {
        // onDraw turns these times into data indexes by binary search, clamping to the array ends.
        axisX.min = min;
        axisX.max = max;
        updateYRange();
        onViewportChanged();
    }

    @Override protected void onDraw(Canvas canvas)
    {
        tickAnimation(getDrawingTime());

        // Recalculate bounds
        if (dirty)
        {
            int w = getWidth();
            bounds.left = getPaddingLeft();
            bounds.right = w - getPaddingRight();

            int h = getHeight();
            // The chart padding is added inside the view padding, shrinking the area the lines can
            // use.
            bounds.top = getPaddingTop() + getChartPaddingTop();
            bounds.bottom = h - getPaddingBottom() - getChartPaddingBottom();

            // axisY.max follows the animator only on dirty passes; tickAnimation marks the view
            // dirty whenever the value moves.
            axisY.max = yAnimator.value;

            paths = null;

            if (data != null)
            {
                long[] xValues = data.xValues;

                // Get the data indexes for min/max viewport
                int rangeMinIndex = Arrays.binarySearch(xValues, axisX.min);
                // A miss gives the insertion point, stepped back one so the sample just left of
                // the viewport is included; e.g. xValues {0,10,20,30} and min 15 return -3, giving
                // 2, then 1.
                if (rangeMinIndex < 0)
                {
                    rangeMinIndex = -rangeMinIndex - 1;
                    if (rangeMinIndex > 0)
                        rangeMinIndex--;
                }
                // A miss keeps the insertion point, the first sample right of the viewport,
                // clamped to the last index; with the same array and max 25, -4 becomes 3.
                int rangeMaxIndex = Arrays.binarySearch(xValues, axisX.max);
                if (rangeMaxIndex < 0)
                {
                    rangeMaxIndex = -rangeMaxIndex - 1;
                    if (rangeMaxIndex == xValues.length)
                        rangeMaxIndex--;
                }

                // Calculate path
                // X coordinates for this chart
                float[] xCoords = new float[rangeMaxIndex - rangeMinIndex + 1];
                // X pixels are computed once and shared by every line.
                for (int xValueIndex = rangeMinIndex; xValueIndex <= rangeMaxIndex; xValueIndex++)
                    xCoords[xValueIndex - rangeMinIndex] = axisX.timeToX(xValues[xValueIndex]);

                // Allocate line paths
                paths = new Path[data.lines.length];

                // For each line
                for (int lineIndex = 0; lineIndex < data.lines.length; lineIndex++)
                {
                    ChartLine line = data.lines[lineIndex];
                    // Skip hidden
                    if (!isLineEnabled(line.key))
                        continue;

                    // Path of this line
                    Path p = new Path();
                    // Start at the first point
                    p.moveTo(xCoords[0], axisY.toY(line.yValues[rangeMinIndex]));
                    // Lineto for all other points
                    for (int pointIndex = rangeMinIndex + 1; pointIndex <= rangeMaxIndex; pointIndex++)
                        p.lineTo(xCoords[pointIndex - rangeMinIndex], axisY.toY(line.yValues[pointIndex]));

                    // Disabled lines leave a null slot; the draw loop skips the same lines, and
                    // setEnabledLines marks the view dirty so paths are rebuilt before the set is
                    // used again.
                    paths[lineIndex]=p;
                }
            }

            onDataReady();
            // From now on Y range changes animate.
            animateY = true;
            dirty = false;
        }

        drawBackground(canvas);

        if (data != null)
            for (int lineIndex = 0; lineIndex < data.lines.length; lineIndex++)
            {
                ChartLine line = data.lines[lineIndex];
                if (!isLineEnabled(line.key))
                    continue;

                paint.setColor(line.color);
                canvas.drawPath(paths[lineIndex], paint);
            }

        drawOverlay(canvas);

        // Keep requesting frames until the animator reaches its target; each frame's drawing time
        // drives advance.
        if (isAnimating())
            invalidate();
    }

    // Sets chart data, viewport spans all of the data
    public void setData(ChartData data)
    {
        // Expects non-null data with at least one timestamp, sorted ascending as the binary
        // searches in onDraw need.
        this.data = data;
        axisX.min = this.data.xValues[0];
        axisX.max = this.data.xValues[this.data.xValues.length - 1];
        updateYRange();
    }

    // Set visible lines by keys
    public void setEnabledLines(Set<String> enabledLines)
    {
        this.enabledLines = enabledLines;
        updateYRange();
    }

    public BaseChart(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseChart, 0, 0);
        density = context.getResources().getDisplayMetrics().density;

        paint = new Paint();
        paint.setAntiAlias(true);
        // Line width comes from the chartLineWidth attribute, defaulting to 1dp in pixels.
        paint.setStrokeWidth(a.getDimension(R.styleable.BaseChart_chartLineWidth, density));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float animScale=1;
        // The system animator duration scale multiplies the 300 ms base, e.g. 1.5 gives 450 ms; 0
        // gives 0, making IntAnimator jump straight to each target. Before API 17 the scale stays
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            animScale=Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        animDuration = Math.round(animScale * 300);

        DecelerateInterpolator interpolator=new DecelerateInterpolator();
        // Starts at 100, the value ValueAxis sets for max, so the first target is reached from
        // there.
        yAnimator=new IntAnimator(axisY.max, getAnimDuration(), interpolator);

        a.recycle();
    }
}
