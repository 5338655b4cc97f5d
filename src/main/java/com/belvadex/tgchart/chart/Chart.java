/*
 * Extends BaseChart with x-axis labels, a y grid and touch selection of one x data point, drawn as
 * a vertical line with a circle on each enabled line. Touch positions become an index through
 * indexAt. setSelectedIndex stores that index, notifies the SelectionListener and sets
 * selectionDirty. The next drawBackground calls onDataReady to rebuild the circle paths, pushes
 * one clip save per circle and draws the line; drawOverlay then pops those same saves and strokes
 * the circles, so both passes must see the same selectionPaths. Any viewport change clears the
 * selection.
 */
package com.belvadex.tgchart.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belvadex.tgchart.R;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.util.Arrays;

public class Chart extends BaseChart {

    /**
     * Receives the chosen index after each selection change, or null when a viewport change clears
     * it.
     */
    public interface SelectionListener {
        void onSelected(Integer position);
    }

    private AxisXLabels xLabels;
    private AxisYLabels yGrid;
    private float labelSize;
    private int touchSlop;
    private Paint selectionPaint;
    /**
     * One circle per data line at the selected point, indexed like getData().lines; entries stay
     * null for disabled lines, and the whole array is null while nothing is selected.
     */
    private Path[] selectionPaths;

    /**
     * X of the current gesture's down event; null outside a gesture, which turns later MOVE and UP
     * events into no-ops.
     */
    private Float touchDownX = null;
    private boolean dragging;
    /**
     * Delayed selection posted on ACTION_DOWN; it is removed when the gesture ends or becomes a
     * drag, so it cannot select a stale position afterwards.
     */
    private Runnable selectRunnable;

    private SelectionListener listener;
    private Integer selectedIndex = null;
    /**
     * Set on every selection change; drawBackground then calls onDataReady so selectionPaths match
     * the new index before anything is clipped or stroked.
     */
    private boolean selectionDirty = true;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Chart, 0, 0);

        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        int labelsColor = a.getColor(R.styleable.Chart_chartLabelsColor, -6905174);
        int marginColor = a.getColor(R.styleable.Chart_chartMarginColor, -6905174);
        int textColor = a.getColor(R.styleable.Chart_chartTextColor, -6905174);

        // The default is 12 scaled pixels, so it follows the font scale; e.g. scaledDensity 2
        // gives 24px.
        labelSize = a.getDimension(R.styleable.Chart_chartLabelSize,
                getResources().getDisplayMetrics().scaledDensity * 12.0F);
        xLabels = new AxisXLabels(this, textColor, labelSize);
        // Grid line width is half a dp rounded up to whole pixels: density 3 gives ceil(1.5) = 2,
        // and density 1 gives 1.
        yGrid = new AxisYLabels(this, labelsColor, marginColor, textColor, labelSize,
                (float) Math.ceil(density * 0.5f));

        selectionPaint = new Paint();
        selectionPaint.setColor(a.getColor(R.styleable.Chart_chartSelectionColor, -6905174));
        selectionPaint.setStrokeWidth(density);
        selectionPaint.setAntiAlias(true);
        // Every attribute is read before the TypedArray is recycled, and it is not touched
        // afterwards.
        a.recycle();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float downX = event.getX();
                touchDownX = downX;
                dragging = false;
                // A held press selects after 100 ms; a quick tap is handled on ACTION_UP instead,
                // which removes this runnable first.
                selectRunnable = () -> selectAt(downX);
                postDelayed(selectRunnable, 100);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchDownX == null) {
                    return true;
                }
                float moveX = event.getX();
                // Only horizontal travel past the system touch slop starts a drag; from then on
                // the parent stops intercepting, so the rest of this gesture reaches this view.
                if (!dragging && Math.abs(moveX - touchDownX) > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                }
                if (dragging) {
                    selectAt(moveX);
                    // Breaking reaches the removeCallbacks after the switch, so dragging also
                    // cancels the pending delayed selection.
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchDownX != null) {
                    float upX = event.getX();
                    removeCallbacks(selectRunnable);
                    selectAt(upX);

                    touchDownX = null;
                }
            // ACTION_UP falls through to this case; both clear touchDownX and then cancel the
            // pending runnable after the switch.
            case MotionEvent.ACTION_CANCEL:
                touchDownX = null;
                break;
            default:
                return true;
        }
        removeCallbacks(selectRunnable);
        return true;
    }

    private void selectAt(float xpx) {
        int index = indexAt(xpx);
        setSelectedIndex(index);
    }

    /**
     * Maps a pixel x to the data index with the nearest x value, limited to points inside the
     * visible X range; xValues must be ascending for Arrays.binarySearch. Example: xValues
     * [10,20,30,40] with axis min 15 and max 35 give minIndex 1 and maxIndex 2; time 24 has
     * insertion point 2, and since 24-20 < 30-24 it moves to index 1, which lies inside [1,2].
     */
    private int indexAt(float xpx) {
        long[] xValues = getData().xValues;

        int minIndex = Arrays.binarySearch(xValues, getAxisX().min);
        // When min is not an exact value, its insertion point is the first index whose x lies
        // above the visible minimum.
        if (minIndex < 0) minIndex = -minIndex - 1;

        int maxIndex = Arrays.binarySearch(xValues, getAxisX().max);
        // When max is not an exact value, insertion point minus one is the last index whose x lies
        // below the visible maximum.
        if (maxIndex < 0) maxIndex = -maxIndex - 2;

        long xvalue = getAxisX().xToTime(xpx);
        int index = Arrays.binarySearch(xValues, xvalue);
        if (index < 0) { // not found
            index = -index - 1; // index for insertion
            // Past the last value the last index is used; when both neighbors are equally far away
            // the higher index wins because the test is strict.
            if (index == xValues.length) {
                index--;
            } else if (index > 0 && xvalue - xValues[index - 1] < xValues[index] - xvalue) {
                // looking for value with closest x
                index--;
            }
        }
        return Math.min(Math.max(index, minIndex), maxIndex);
    }

    /**
     * Stores the index (null clears it), notifies the listener synchronously, then marks the
     * circles stale and requests a redraw.
     */
    private void setSelectedIndex(Integer index) {
        selectedIndex = index;
        if (listener != null) {
            listener.onSelected(index);
        }
        selectionDirty = true;
        invalidate();
    }

    @Override
    protected final void tickAnimation(long elapsed) {
        super.tickAnimation(elapsed);

        // Advances each x label's fade by the same elapsed time as the base animation.
        for (AxisXLabels.Label label : xLabels.labels.values()) {
            label.alphaAnimator.advance(elapsed);
        }
    }

    @Override
    protected final void drawBackground(Canvas canvas) {
        super.drawBackground(canvas);

        // Rebuilding here keeps selectionPaths in step with selectedIndex before the clip saves
        // below, since drawOverlay restores one save per non-null path.
        if (selectionDirty) {
            onDataReady();
        }

        xLabels.draw(canvas);
        yGrid.draw(canvas);

        // selection
        if (selectedIndex != null) {
            // clipping if needed
            for (int i = selectionPaths.length - 1; i >= 0; i--) {
                // Each non-null circle adds one canvas save with that circle clipped out, so the
                // selection line is not drawn inside the circles.
                Path path = selectionPaths[i];
                if (path != null) {
                    canvas.save();
                    canvas.clipPath(path, Region.Op.DIFFERENCE);
                }
            }

            // The selection line spans the full chart bounds at the selected point's x.
            float xpx = getAxisX().timeToX(getData().xValues[selectedIndex]);
            canvas.drawLine(xpx, getChartBounds().top, xpx, getChartBounds().bottom,
                    selectionPaint);
        }
    }

    /**
     * Reports animation while the base chart or any x label fade is still running.
     */
    @Override
    protected final boolean isAnimating() {
        if (super.isAnimating()) {
            return true;
        }
        boolean alphaAnimationsActive = false;
        for (AxisXLabels.Label label : xLabels.labels.values()) {
            if (label.alphaAnimator.isAnimating()) {
                alphaAnimationsActive = true;
                break;
            }
        }
        return alphaAnimationsActive;
    }

    /**
     * Refreshes axis labels and grid layout, then builds one circle per enabled line at its value
     * for the selected index, with a radius of twice the stroke width.
     */
    @Override
    protected final void onDataReady() {
        xLabels.update();
        yGrid.layout();

        // selection
        selectionPaths = null;
        if (selectedIndex != null) {
            float circleRadius = getStrokePaint().getStrokeWidth() * 2;
            float circleX = getAxisX().timeToX(getData().xValues[selectedIndex]);
            ChartLine[] lines = getData().lines;
            selectionPaths = new Path[lines.length];
            for (int i = 0; i < lines.length; i++) {
                ChartLine line = lines[i];
                // Disabled lines keep a null entry, which both draw passes skip.
                if (!isLineEnabled(line.key)) continue;
                final float circleY = getAxisY().toY(line.yValues[selectedIndex]);

                Path path = new Path();
                path.addCircle(circleX, circleY, circleRadius, Path.Direction.CW);
                selectionPaths[i] = path;
            }
        }

        selectionDirty = false;
    }

    @Override
    protected final void drawOverlay(Canvas canvas) {
        super.drawOverlay(canvas);

        yGrid.drawLabels(canvas);

        // selection overlay
        if (selectedIndex != null) {
            Paint paint = getStrokePaint();
            ChartLine[] lines = getData().lines;
            // Each restore pops one save pushed in drawBackground before that circle is stroked;
            // the shared stroke paint is recolored per line and keeps the last enabled line's
            // color.
            for (int i = 0; i < lines.length; i++) {
                Path path = selectionPaths[i];
                if (path != null) {
                    // restore clipping
                    canvas.restore();
                    paint.setColor(lines[i].color);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    /**
     * Any viewport change clears the selection and passes null to the listener.
     */
    @Override
    protected final void onViewportChanged() {
        setSelectedIndex(null);
    }

    @Override
    protected float getChartPaddingBottom() {
        // 2 lines of text (X-axis labels)
        return super.getChartPaddingBottom() + labelSize * 2;
    }

    @Override
    protected float getChartPaddingTop() {
        // The extra top space equals the selection circle radius from onDataReady, twice the
        // stroke width.
        return super.getChartPaddingTop() + 2 * getStrokePaint().getStrokeWidth();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

}
