/*
 * Runs the chart widgets of MainActivity's first card end to end. Each test draws them onto a
 * RecordingCanvas, sends synthetic touches or clicks, and advances the main looper. It then
 * compares what was drawn or shown with values worked out from the chart data. Forcing the drawing
 * time through the view's attach info lets the y-range animation be sampled at chosen
 * milliseconds.
 */
package com.belvadex.tgchart.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvadex.tgchart.MainActivity;
import com.belvadex.tgchart.R;
import com.belvadex.tgchart.Views;
import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The chart jobs run through MainActivity's first card, with a default time zone west of UTC. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000; x values and viewport bounds are in
     * milliseconds, so whole days are added as multiples of this.
     */
    static final long DAY = 86_400_000L;

    /**
     * TimeZone.setDefault changes the whole process, so the old zone is kept here for restoreZone
     * to put back after each test.
     */
    private TimeZone defaultZone;
    private Chart chart;
    private ChartPreview preview;
    private ChartLegend legend;
    private InfoView info;

    @Before
    public void startInNewYork() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup card = Views.card(activity, 0);
        chart = Views.find(card, Chart.class);
        preview = Views.find(card, ChartPreview.class);
        legend = Views.find(card, ChartLegend.class);
        info = Views.find(card, InfoView.class);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /** Draws the view as a frame at the given drawing time. */
    static RecordingCanvas drawAt(View view, long time) {
        // Draw code takes its frame time from the view's AttachInfo, so overwriting mDrawingTime
        // places a frame at an exact millisecond; the view must be attached for mAttachInfo to
        // exist.
        ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", time);
        return RecordingCanvas.draw(view);
    }

    static void touch(View view, int action, float x) {
        // Y is the vertical middle, so only x decides what is hit; the event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the preview from one x to another, then draws it as the screen would. */
    static void drag(ChartPreview preview, float fromX, float toX) {
        touch(preview, MotionEvent.ACTION_DOWN, fromX);
        touch(preview, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(preview, MotionEvent.ACTION_MOVE, toX);
        touch(preview, MotionEvent.ACTION_UP, toX);
        RecordingCanvas.draw(preview);
    }

    /**
     * Expected y-axis max: the highest y among the named lines at x values from min to max, both
     * ends included; returns Integer.MIN_VALUE when no key matches or no x lies in range.
     */
    private static int maxInRange(ChartData data, long min, long max, String... keys) {
        int result = Integer.MIN_VALUE;
        for (ChartLine line : data.lines) {
            if (!Arrays.asList(keys).contains(line.key)) continue;
            for (int i = 0; i < data.xValues.length; i++) {
                if (data.xValues[i] >= min && data.xValues[i] <= max) result = Math.max(result, line.yValues[i]);
            }
        }
        return result;
    }

    private List<String> infoTexts() {
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) info.findViewById(R.id.dateTextView)).getText().toString());
        ViewGroup rows = info.findViewById(R.id.itemsParent);
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.valueTextView)).getText().toString());
        }
        return texts;
    }

    @Test
    public void drawsLinesDateLabelsValueGridAndAnimatesTheYRange() {
        ChartData data = chart.getData();
        // Drawing at 1000 gives a first frame with exactly two paths, the two lines in data order.
        RecordingCanvas canvas = drawAt(chart, 1000);
        assertEquals(Arrays.asList(data.lines[0].color, data.lines[1].color), canvas.pathColors);
        // The range is Dec 30 2025 to Jan 29 2026 (UTC days): the year stands for Jan 1.
        assertTrue(canvas.texts.toString(), canvas.texts.contains("2026"));
        assertTrue(canvas.texts.toString(), canvas.texts.contains("Jan 16"));
        assertFalse(canvas.texts.toString(), canvas.texts.contains("2025"));
        assertFalse(canvas.texts.toString(), canvas.texts.contains("Jan 15"));

        List<Integer> yLabels = new ArrayList<>();
        for (String text : canvas.texts) {
            if (text.matches("\\d+") && !text.equals("2026")) yLabels.add(Integer.valueOf(text));
        }
        // Labels start at 0, so the second one is the step: labels 0, 50, 100 give step 50, and
        // label i must equal i * 50.
        int step = yLabels.get(1);
        for (int i = 0; i < yLabels.size(); i++) assertEquals(i * step, (int) yLabels.get(i));
        assertTrue(yLabels.get(yLabels.size() - 1) + step > chart.getAxisY().max);
        // One grid line per y label, and no other drawLine call in this frame.
        assertEquals(yLabels.size(), canvas.lines);

        RecordingCanvas previewCanvas = RecordingCanvas.draw(preview);
        assertEquals(Arrays.asList(data.lines[0].color, data.lines[1].color), previewCanvas.pathColors);
        // Two handles and two borders; only the left side lies outside the last 30 days.
        assertEquals(4, previewCanvas.lines);
        assertEquals(1, previewCanvas.rectColors.size());

        int before = chart.getAxisY().max;
        int after = maxInRange(data, data.xValues[0], data.xValues[10], "y0", "y1");
        assertNotEquals(before, after);
        // Traced by the asserts: at 2000 the max is still the old one, at 2150 it lies strictly
        // between, and at 2300 it is exactly the new one, so the change is animated over frames
        // and done within 300 ms of the first frame after setViewport.
        chart.setViewport(data.xValues[0], data.xValues[10]);
        drawAt(chart, 2000);
        assertEquals(before, chart.getAxisY().max);
        drawAt(chart, 2150);
        int between = chart.getAxisY().max;
        assertTrue(between + " lies between " + before + " and " + after,
                between > Math.min(before, after) && between < Math.max(before, after));
        drawAt(chart, 2300);
        assertEquals(after, chart.getAxisY().max);
    }

    @Test
    public void previewHandlesAndWindowMoveTheChartsRange() {
        RecordingCanvas.draw(preview);
        long[] x = preview.getData().xValues;
        TimeAxis axis = preview.getAxisX();
        float handle = 2 * preview.getResources().getDisplayMetrics().density;
        // Pixels per day at the preview's scale, so a drag of 10 * dayPx aims to move an edge by
        // ten days.
        float dayPx = axis.pixelsPerMs() * DAY;

        long end = preview.getViewportEnd();
        float rightX = axis.timeToX(end) - handle;
        drag(preview, rightX, rightX - 10 * dayPx);
        assertEquals(end - 10 * DAY, preview.getViewportEnd(), DAY / 10);
        assertEquals(preview.getViewportEnd(), chart.getAxisX().max);

        float leftX = axis.timeToX(preview.getViewportStart()) + handle;
        // Dragging the left edge onto the right one cannot close the window: it stops seven days
        // before the end, leaving a seven-day window.
        drag(preview, leftX, axis.timeToX(preview.getViewportEnd()));
        assertEquals(preview.getViewportEnd() - 7 * DAY, preview.getViewportStart());
        assertEquals(preview.getViewportStart(), chart.getAxisX().min);

        float middle = (axis.timeToX(preview.getViewportStart()) + axis.timeToX(preview.getViewportEnd())) / 2;
        // A drag of 100 days to the left pushes the window past the data start; it is clamped at
        // the first x value and keeps its seven-day width, and the chart takes the same bounds.
        drag(preview, middle, middle - 100 * dayPx);
        assertEquals(x[0], preview.getViewportStart());
        assertEquals(x[0] + 7 * DAY, preview.getViewportEnd());
        assertEquals(x[0], chart.getAxisX().min);
        assertEquals(x[0] + 7 * DAY, chart.getAxisX().max);
    }

    @Test
    public void legendHidesALineInChartPreviewAndInfoUntilCheckedAgain() {
        ChartData data = chart.getData();
        CheckBox first = (CheckBox) legend.getChildAt(0);
        View firstRow = ((ViewGroup) info.findViewById(R.id.itemsParent)).getChildAt(0);

        first.performClick();
        // One assertFalse covers three facts: y0 is off in the chart and the preview, and y1 is
        // still on in the chart.
        assertFalse(chart.isLineEnabled("y0") || preview.isLineEnabled("y0") || !chart.isLineEnabled("y1"));
        assertEquals(View.GONE, firstRow.getVisibility());
        assertEquals(Arrays.asList(data.lines[1].color), RecordingCanvas.draw(chart).pathColors);
        assertEquals(Arrays.asList(data.lines[1].color), RecordingCanvas.draw(preview).pathColors);
        assertEquals(maxInRange(data, chart.getAxisX().min, chart.getAxisX().max, "y1"), chart.getAxisY().max);

        first.performClick();
        assertTrue(chart.isLineEnabled("y0") && preview.isLineEnabled("y0"));
        assertEquals(View.VISIBLE, firstRow.getVisibility());
        assertEquals(2, RecordingCanvas.draw(preview).pathColors.size());
    }

    @Test
    public void tapAndDragSelectADayAndARangeChangeClearsIt() {
        RecordingCanvas.draw(chart);
        ChartData data = chart.getData();
        TimeAxis axis = chart.getAxisX();
        // Index of the tapped point in the data; the dates expected below belong to points 45 and
        // 50 and to the last point in range.
        int jan15 = 45;

        // One pixel right of the point's x, so the nearest point is still that one.
        touch(chart, MotionEvent.ACTION_DOWN, axis.timeToX(data.xValues[jan15]) + 1);
        // Selection waits for a 100 ms hold: at 99 ms the date is still empty, and one more
        // millisecond fills in the date and both values.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertEquals("", infoTexts().get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Thu, Jan 15", String.valueOf(data.lines[0].yValues[jan15]),
                String.valueOf(data.lines[1].yValues[jan15])), infoTexts());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, info.getAlpha(), 0.01f);
        RecordingCanvas canvas = RecordingCanvas.draw(chart);
        // The lines, then a circle per line; a vertical line besides the grid.
        assertEquals(4, canvas.pathColors.size());

        // While the finger stays down, a move selects the point under it at once, with no hold
        // delay; here that is five points further on.
        touch(chart, MotionEvent.ACTION_MOVE, axis.timeToX(data.xValues[jan15 + 5]));
        assertEquals("Tue, Jan 20", infoTexts().get(0));
        // Past the right edge the last day in range is selected.
        touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() + 50);
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() + 50);
        assertEquals("Thu, Jan 29", infoTexts().get(0));

        RecordingCanvas.draw(preview);
        float middle = (preview.getAxisX().timeToX(preview.getViewportStart())
                + preview.getAxisX().timeToX(preview.getViewportEnd())) / 2;
        // Moving the preview window by 50 px changes the chart's range, which clears the
        // selection: the panel fades to alpha 0 and the chart again draws only its two lines.
        drag(preview, middle, middle - 50);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, info.getAlpha(), 0.01f);
        assertEquals(2, RecordingCanvas.draw(chart).pathColors.size());
    }

    @Test
    public void yStepIsTheFirstWhoseLabelCountFitsTheHeight() {
        AxisYLabels labels = new AxisYLabels(chart, 0, 0, 0, 20f, 1f);
        chart.getChartBounds().set(0, 0, 100, 600);
        // Pairs of range and expected step, fitting at most eleven labels from 0. Range 10 at step
        // 1 needs 0 through 10, which is eleven labels, while range 11 would need twelve and moves
        // to step 2. Range 1099 still fits with step 100, but 1100 would need twelve labels, so it
        // gets 250.
        int[][] rangeAndStep = {{230, 25}, {10, 1}, {11, 2}, {1000, 100}, {1099, 100}, {1100, 250}};
        for (int[] pair : rangeAndStep) {
            chart.getAxisY().min = 0;
            chart.getAxisY().max = pair[0];
            labels.layout();
            assertEquals("range " + pair[0], pair[1], labels.stepValue);
        }
    }

    @Test
    public void ticksAreUtcMidnightsSortedIntoLevels() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        long mar15 = 1773532800000L;
        long may10 = 1778371200000L;
        AxisXLabels.TickGenerator ticks = new AxisXLabels.TickGenerator(mar15, may10, utc);
        long mar1 = mar15 - 14 * DAY;
        long apr1 = mar1 + 31 * DAY;
        long may1 = apr1 + 30 * DAY;
        long jun1 = may1 + 31 * DAY;
        // Levels as the asserts show them: 3 holds three month starts, two of them outside the
        // range; 2 holds the remaining one; 0 holds none; and 4 holds the day fifteen days after
        // each of the first two month starts.
        assertEquals(Arrays.asList(mar1, may1, jun1), list(ticks.ticksForLevel(3)));
        assertEquals(Arrays.asList(apr1), list(ticks.ticksForLevel(2)));
        assertEquals(Arrays.asList(), list(ticks.ticksForLevel(0)));
        assertEquals(Arrays.asList(mar1 + 15 * DAY, apr1 + 15 * DAY), list(ticks.ticksForLevel(4)));
        int days = 0;
        for (int level = 0; level <= 8; level++) days += list(ticks.ticksForLevel(level)).size();
        // The four month firsts, and each other midnight from Mar 15 to May 10 in one level only.
        assertEquals(4 + 17 + 29 + 9, days);
    }

    private static List<Long> list(Iterable<Long> ticks) {
        List<Long> result = new ArrayList<>();
        for (Iterator<Long> it = ticks.iterator(); it.hasNext(); ) result.add(it.next());
        return result;
    }
}
