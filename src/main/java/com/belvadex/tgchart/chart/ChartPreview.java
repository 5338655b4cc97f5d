package com.belvadex.tgchart.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belvadex.tgchart.R;
import com.belvadex.tgchart.chart.data.ChartData;

import java.util.Calendar;

/**
 * Overview chart with a draggable viewport window; touching a handle moves one edge, touching
 * inside the window moves both edges together.
 */
public class ChartPreview extends BaseChart
{
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_MIDDLE = 3;

    public interface RangeListener
    {
        void onRangeChanged(long start, long end);
    }

    // Chart Viewport. Visible range of timestamps
    private long viewportStart;
    private long viewportEnd;

    // pixel width of left/right handles and top/bottom borders
    private float handleWidth;
    private float borderWidth;

    // X coordinate of left/right handles
    private float leftX;
    private float rightX;

    // should recalculate layout params
    private boolean needsLayout = true;

    // Handle and border color
    private int handleColor;
    // Masked area color
    private int maskColor;

    private float density;
    private Paint overlayPaint;

    // drag mode: none, start, end, middle
    private int dragMode = DRAG_NONE;
    // Parent was already asked not to intercept this gesture
    private boolean interceptRequested;

    // raw touch X coordinate
    private float touchX;
    private int touchSlop;

    // x axis value at touch point
    private long touchTime;
    // value of start or end viewport at touch time
    private long anchorViewport;
    // touch x - handle x
    private float touchOffset;

    private RangeListener listener;

    private void notifyRangeChanged(long from, long to)
    {
        if (listener != null)
            listener.onRangeChanged(from, to);
    }

    private void markDirty()
    {
        needsLayout = true;
        invalidate();
    }

    @Override // Called from BaseChart.onDraw after recalculating the chart
    protected final void onDataReady()
    {
        markDirty();
    }

    @Override protected void drawOverlay(Canvas canvas)
    {
        super.drawOverlay(canvas);

        // Calculate positions
        if (needsLayout)
        {
            // Handle X positions use the axis mapping, so they change when the axis or view size
            // changes and are recomputed only when needsLayout is set.
            leftX = getAxisX().timeToX(viewportStart);
            rightX = getAxisX().timeToX(viewportEnd);

            handleWidth = 4 * density;
            borderWidth = 1 * density;

            needsLayout = false;
        }

        // Draw handles
        int h = getHeight(), t=getPaddingTop(), b=h - getPaddingBottom();
        if (getData() != null)
        {
            overlayPaint.setColor(handleColor);
            overlayPaint.setStyle(Paint.Style.STROKE);

            overlayPaint.setStrokeWidth(handleWidth);
            // Handles are drawn inside the window: each is offset half a stroke inward from its
            // edge.
            canvas.drawLine(leftX + handleWidth / 2, t, leftX
                            + handleWidth / 2, b, overlayPaint);
            canvas.drawLine(rightX - handleWidth / 2, t, rightX
                            - handleWidth / 2, b, overlayPaint);

            overlayPaint.setStrokeWidth(borderWidth);
            canvas.drawLine(leftX + handleWidth, t
                            + borderWidth / 2, rightX - handleWidth, t
                            + borderWidth / 2, overlayPaint);
            canvas.drawLine(leftX + handleWidth, b
                            - borderWidth / 2, rightX - handleWidth, b
                            - borderWidth / 2, overlayPaint);
        }

        // Draw masked areas (left and right)
        overlayPaint.setColor(maskColor);
        overlayPaint.setStyle(Paint.Style.FILL);

        RectF pb=getChartBounds();
        // Mask is drawn even without data, using the last handle positions.
        if (leftX > pb.left)
            canvas.drawRect(pb.left, t, leftX, b, overlayPaint);
        if (rightX < pb.right)
            canvas.drawRect(rightX, t, pb.right, b, overlayPaint);
    }

    public long getViewportEnd()
    {
        return viewportEnd;
    }

    public long getViewportStart()
    {
        return viewportStart;
    }

    static final class SavedState extends View.BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>()
        {
            @Override public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        long viewportStart;
        long viewportEnd;

        SavedState(Parcelable superState, long start, long end)
        {
            super(superState);
            viewportStart = start;
            viewportEnd = end;
        }

        private SavedState(Parcel in)
        {
            super(in);
            viewportStart = in.readLong();
            viewportEnd = in.readLong();
        }

        @Override public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeLong(viewportStart);
            out.writeLong(viewportEnd);
        }
    }

    @Override protected void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss=(SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        viewportStart=ss.viewportStart;
        viewportEnd=ss.viewportEnd;
        // Restored range is passed to the listener so dependent views can sync up; handles are
        // recomputed on the next onDataReady.
        notifyRangeChanged(viewportStart, viewportEnd);
    }

    @Override protected Parcelable onSaveInstanceState()
    {
        Parcelable superState=super.onSaveInstanceState();
        return new SavedState(superState, viewportStart, viewportEnd);
    }

    /**
     * Always returns true so every event of a gesture after ACTION_DOWN reaches this view, even
     * when no handle was grabbed.
     */
    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A second ACTION_DOWN during an active drag is ignored, so the current anchors
                // stay valid.
                if (dragMode != DRAG_NONE)
                    break;

                float x = ev.getX();

                // Get center-touch distance to start, end and middle handles
                float distToStart = Math.abs(leftX + handleWidth / 2 - x);
                float distToEnd = Math.abs(rightX - handleWidth / 2 - x);
                float distToMiddle =
                    Math.abs(leftX + (rightX - leftX) / 2 - x);

                // Grab the nearest handle if it is closer than 16dp, otherwise the middle if touched inside
                float maxDist = 16 * density;
                // Strict comparisons mean a tie between two distances grabs neither handle, and
                // the touch falls back to the middle check.
                if (distToStart < distToEnd && distToStart < distToMiddle && distToStart < maxDist)
                    dragMode = DRAG_START;
                else if (distToEnd < distToStart && distToEnd < distToMiddle && distToEnd < maxDist)
                    dragMode = DRAG_END;
                else if (x >= leftX && x <= rightX)
                    dragMode = DRAG_MIDDLE;
                else
                    dragMode = DRAG_NONE;

                // Handle not grabbed - ignore the rest of the gesture
                if (dragMode == DRAG_NONE)
                    break;

                // Remember touch position and time
                touchX=x;
                // Each later position is applied as a time delta from this point, so the handle
                // keeps its offset from the finger instead of jumping to it.
                touchTime=getAxisX().xToTime(touchX);
                // Remember the viewport anchor
                anchorViewport=dragMode == DRAG_END ? viewportEnd : viewportStart;
                // Pixel difference between grabbed handle center and touch
                touchOffset = x - (dragMode == DRAG_END ? rightX : leftX);
                // Do not request intercepting
                interceptRequested = false;
                break;

            case MotionEvent.ACTION_UP:
                if (dragMode == DRAG_NONE)
                    performClick();
                // fall through

            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_NONE)
                    break;

                // Kept so listeners are told only when a boundary really changed.
                long prevFrom=viewportStart;
                long prevTo=viewportEnd;

                float newX = ev.getX();

                // First time moving too much - stop parent from intercepting scrolls
                if (!interceptRequested && Math.abs(newX - touchX) > touchSlop)
                {
                    // Do not let parent intercept touch-events
                    getParent().requestDisallowInterceptTouchEvent(true);
                    interceptRequested=true;
                }

                // Change the appropriate viewport boundary
                if (dragMode == DRAG_START)
                {
                    // The current position of a moved handle
                    newX = Math.min(newX, rightX - handleWidth * 2 + touchOffset);
                    // The viewport start at the new position
                    viewportStart = anchorViewport - touchTime + getAxisX().xToTime(newX);
                    // Clamp to be > chart start and < end - 7 days
                    viewportStart = Math.max(viewportStart, getData().xValues[0]);
                    // A week is the minimum window width. This clamp runs after the data-start
                    // clamp, so with less than 7 days of data the start may move before the first
                    // timestamp.
                    viewportStart = Math.min(viewportStart, viewportEnd - DateUtils.WEEK_IN_MILLIS);
                }
                else if (dragMode == DRAG_END)
                {
                    // Keeps the end handle at least two handle widths to the right of the start
                    // handle, mirroring the DRAG_START limit.
                    newX = Math.max(newX, leftX + handleWidth * 2 + touchOffset);
                    viewportEnd = anchorViewport - touchTime + getAxisX().xToTime(newX);
                    viewportEnd = Math.min(viewportEnd, getData().xValues[getData().xValues.length - 1]);
                    // The 7-day minimum wins over the data-end clamp, so the end can move past the
                    // last timestamp.
                    viewportEnd = Math.max(viewportEnd, viewportStart + DateUtils.WEEK_IN_MILLIS);
                }
                else if (dragMode == DRAG_MIDDLE)
                {
                    // Width is captured before viewportStart changes, so a middle drag never
                    // resizes the window.
                    long windowWidth = viewportEnd - viewportStart;
                    // The viewport start at the new position
                    viewportStart = anchorViewport - touchTime + getAxisX().xToTime(newX);
                    // Clamp between chart start and end
                    viewportStart = Math.max(viewportStart, getData().xValues[0]);
                    // Upper bound is applied after the lower one, so a window wider than the data
                    // pins to the right end.
                    viewportStart = Math.min(viewportStart, getData().xValues[getData().xValues.length - 1] - windowWidth);
                    // Match the width
                    viewportEnd = viewportStart + windowWidth;
                }

                if (viewportStart != prevFrom || viewportEnd != prevTo)
                    notifyRangeChanged(viewportStart, viewportEnd);
                // Handle positions are derived from the viewport at the next draw, so they must be
                // recomputed after every move.
                markDirty();
                break;
        }
        return true;
    }

    @Override public void setData(ChartData data)
    {
        super.setData(data);
        // Initially select the last 30 days
        viewportEnd = data.xValues[data.xValues.length - 1];
        Calendar cal = Calendar.getInstance(getTimeZone());
        cal.setTimeInMillis(viewportEnd);
        // Calendar arithmetic steps back 30 calendar days in the chart time zone, which is not
        // always 30 × 24 h across DST changes.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        // With less than 30 days of data the window starts at the first timestamp.
        viewportStart = Math.max(data.xValues[0], cal.getTimeInMillis());
    }

    public void setListener(RangeListener listener)
    {
        this.listener = listener;
    }

    public ChartPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartPreview, 0, 0);
        handleColor = a.getColor(R.styleable.ChartPreview_previewHandleColor, 0x2f3c7dae);
        maskColor = a.getColor(R.styleable.ChartPreview_previewMaskColor, 0x8eedf2f4);
        a.recycle();

        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
    }
}
