/*
 * Decides which date labels along the time axis are shown at the current zoom and fades them in or
 * out. TickGenerator lists the local midnights inside the axis range for each of nine levels.
 * update() walks the levels in order, reuses or creates a Label per tick, places it with
 * TimeAxis.timeToX() and keeps it only if it clears the labels already kept, using a fixed
 * reserved width per group of levels. The scale and highest level from the previous call are kept
 * between calls, so a pan at an unchanged scale shows the same levels instead of running the
 * overlap test again. The chart must supply its time zone before construction and its X axis
 * before update().
 */
package com.belvadex.tgchart.chart;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

/**
 * Class represents set of labels along X axis. Each label represents a moment in time.
 * <p>
 * Labels are grouped in levels 0 to 8. Levels 0 to 3 are months (January, July,
 * April and October, the other months), levels 4 to 8 are days of a month. Lower levels
 * are shown first, higher levels are added while their labels do not overlap.
 */
final class AxisXLabels {

    /**
     * Inner, non-static class, so it reads the enclosing chart and interpolator; the constructor
     * of AxisXLabels sets both before any label is made.
     */
    final class Label {
        long time;
        String text;
        float width;
        /**
         * Left edge in pixels as set by positionLabel(), not the point the label stands for.
         */
        float x;
        /**
         * Alpha from 0 to 255; it starts at 0, so a new label stays invisible until
         * setVisible(true).
         */
        IntAnimator alphaAnimator;
        int level;

        Label(final long time, final String text, final int level) {
            this.time = time;
            this.text = text;
            this.level = level;
            this.alphaAnimator = new IntAnimator(0, chart.getAnimDuration(), interpolator);
        }

        final void setVisible(final boolean visible) {
            alphaAnimator.setTarget(visible ? 255 : 0, chart.animateY);
        }

        final boolean isVisible() {
            // Tests the target rather than the current alpha, so a label that is still fading in
            // already counts as visible and is not re-targeted.
            return alphaAnimator.target == 255;
        }
    }

    /**
     * Dates generator for specified time range.
     * Generator computes timestamps for predefined levels (that are timing points predefined for
     * certain interval in time) for passed time values.
     */
    static final class TickGenerator {
        private long start;
        private long end;
        private TimeZone timeZone;

        TickGenerator(final long start, final long end, final TimeZone timeZone) {
            this.start = start;
            this.end = end;
            this.timeZone = timeZone;
        }

        /**
         * Generates ticks for specified level.
         * @param level which ticks to generate.
         * @return ticks of specified level or empty list if ticks for specified level not found.
         */
        final Iterable<Long> ticksForLevel(int level) {
            final LinkedList<Long> res = new LinkedList<>();

            // Ticks are midnights in the given zone, so the first tick can lie before start: up to
            // a day earlier for day levels, and up to a month earlier once DATE is set to 1.
            final Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(start);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // Long.MIN_VALUE makes each loop run at least once. The tick is computed and possibly
            // added before the loop test, so one tick at or past end is still included: for start
            // Mar 15 and end May 10, level 3 gets Mar 1, May 1 and Jun 1, and level 2 gets Apr 1.
            long t = Long.MIN_VALUE;
            if (level <= 3) {
                c.set(Calendar.DATE, 1);
                while (t < end) {
                    t = c.getTimeInMillis();

                    int curLevel = 3;
                    switch (c.get(Calendar.MONTH)) {
                        case Calendar.JANUARY:
                            curLevel = 0;
                            break;
                        case Calendar.APRIL:
                        case Calendar.OCTOBER:
                            curLevel = 2;
                            break;
                        case Calendar.JULY:
                            curLevel = 1;
                            break;
                    }

                    if (curLevel == level) {
                        res.add(t);
                    }

                    // Adding a month keeps DATE at 1 and rolls the year after December.
                    c.add(Calendar.MONTH, 1);
                }
            } else {
                while (t < end) {
                    t = c.getTimeInMillis();

                    final int day = c.get(Calendar.DATE);
                    // The first day of a month belongs to the month levels.
                    if (day != 1) {
                        // Every day except the 1st falls into exactly one level, and days not
                        // listed (2, 4, 6 and so on) go to 8, so levels 0 to 8 together cover
                        // every midnight once.
                        int curLevel = 8;

                        switch (day) {
                            case 16:
                                curLevel = 4;
                                break;
                            case 8:
                            case 23:
                                curLevel = 5;
                                break;
                            case 5:
                            case 12:
                            case 20:
                            case 27:
                                curLevel = 6;
                                break;
                            case  3:
                            case  10:
                            case  14:
                            case  18:
                            case  25:
                            case  29:
                                curLevel = 7;
                                break;
                        }

                        if (curLevel == level) {
                            res.add(t);
                        }
                    }

                    // Calendar.add(DATE) keeps the hour of day, so ticks stay on midnight across
                    // month ends and daylight-saving shifts.
                    c.add(Calendar.DATE, 1);
                }
            }

            return res;
        }
    }

    /**
     * Reports a collision when the candidate span [x - spacing, x + w + 2*spacing) meets [l.x, l.x
     * + w) of any kept label, using the reserved width w for both sides; with no labels it returns
     * true. With w 40, spacing 10 and a label at 100: x 150 fits (140 < 140 is false), x 45
     * collides (35 < 140 and 105 > 100), and x 40 fits (100 > 100 is false).
     */
    private static boolean fitsWithoutOverlap(final Iterable<Label> labels,
                                              final float x, final float w, final float spacing) {
        for (final Label l: labels) {
            if (x - spacing < l.x + w &&
                    x + w + 2*spacing > l.x) {
                return false;
            }
        }
        return true;
    }

    /**
     * first and last are the data's first and last timestamps; only a label whose time equals one
     * of them exactly is aligned to an edge. For width 60 at point 300 the left edge is 270, or
     * 300 for the first label, or 240 for the last.
     */
    private static void positionLabel(final TimeAxis axis, final long first, final long last,
                                      final Label label) {
        final float x = axis.timeToX(label.time);
        label.x = x - label.width / 2;
        // The first and last labels are aligned with their point instead of centered on it.
        if (label.time == first) {
            label.x = x;
        } else if (label.time == last) {
            label.x = x - label.width;
        }
    }


    Paint paint;
    TimeInterpolator interpolator;
    BaseChart chart;
    float labelTextSize;
    /**
     * update() adds to this map and never removes from it, so a label that leaves the range is
     * still found and can fade out.
     */
    Map<Long, Label> labels = new HashMap<>();
    /**
     * Widest label for day 1 over twelve months, which includes the January year label; it is the
     * reserved width for month levels, and 0 means not yet measured.
     */
    private float monthLabelWidth = 0f;
    /**
     * Widest day-23 label over twelve months, reserved for every day level.
     */
    private float dayLabelWidth = 0f;

    private DateLabelFormatter formatter;
    /**
     * Holds the previous call's pixels-per-millisecond value; update() compares it with the
     * current scale.
     */
    private float lastScale;
    /**
     * Highest level shown after the previous update().
     */
    private int lastLevel;

    /**
     * Constructs X axis labels with default values.
     * @param textSize size of labels to use.
     * @param color color to use.
     */
    AxisXLabels(final BaseChart chart, final int color, final float textSize) {
        interpolator = new DecelerateInterpolator();
        this.chart = chart;
        labelTextSize = textSize;

        paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(labelTextSize);
        paint.setAntiAlias(true);

        // The formatter takes the chart's time zone now, so chart.getTimeZone() must work during
        // construction.
        formatter = new DateLabelFormatter(chart.getTimeZone());
    }

    /**
     * Starts from the current moment in the chart's zone, sets the given day and formats twelve
     * consecutive months. Every month has days 1 and 23, so add(MONTH) never clamps the day and
     * all twelve month names are measured.
     */
    private float measureMaxWidth(final int day) {
        float max = 0;

        final Calendar c = Calendar.getInstance(chart.getTimeZone());
        c.set(Calendar.DATE, day);
        for (int i = 0; i < 12; ++i) {
            String label = formatter.format(c.getTimeInMillis());
            float w = paint.measureText(label);
            if (w > max) {
                max = w;
            }
            c.add(Calendar.MONTH, 1);
        }

        return max;
    }

    /**
     * Updates labels.
     */
    final void update() {
        final float margin = labelTextSize;
        final TimeAxis axis = chart.getAxisX();
        final float scale = axis.pixelsPerMs();

        // With no data both stay 0, so no label is edge-aligned unless a tick falls exactly at
        // time 0.
        long first = 0;
        long last = 0;
        if (chart.getData() != null) {
            first = chart.getData().xValues[0];
            last = chart.getData().xValues[chart.getData().xValues.length-1];
        }

        // Measured once with the paint's text size at that moment, then reused by every later
        // update.
        if (monthLabelWidth == 0) {
            monthLabelWidth = measureMaxWidth(1);
            dayLabelWidth = measureMaxWidth(23);
        }

        final TickGenerator valuesGen = new TickGenerator(axis.min, axis.max, chart.getTimeZone());

        final Map<Long, Label> visible = new HashMap<>();
        // Starts at 0, so level-0 labels that passed the overlap test stay visible even when level
        // 0 itself had a collision and the loop stops right away.
        int maxVisibleLevel = 0;
        // Lower levels are tested first, and the labels they keep block later overlapping ones,
        // which gives years, then half-years, and so on, priority.
        for (int lvl = 0; lvl <= 8; ++lvl) {
            boolean allTicksFit = true;

            for (long tick: valuesGen.ticksForLevel(lvl)) {
                Label l = labels.get(tick);
                if (l == null) {
                    String formatted = formatter.format(tick);
                    l = new Label(tick, formatted, lvl);
                    l.width = paint.measureText(l.text);

                    labels.put(tick, l);
                }

                positionLabel(axis, first, last, l);

                // A reserved width for the whole group is used instead of the label's own width,
                // so which levels fit does not depend on the months in view.
                float w = lvl <= 3 ? monthLabelWidth : dayLabelWidth;

                // At an unchanged scale the overlap test is skipped and every tick is kept, up to
                // the level the loop then stops at.
                if ((lastScale == scale) ||
                        fitsWithoutOverlap(visible.values(), l.x, w, margin)) {
                    visible.put(tick, l);
                } else {
                    allTicksFit = false;
                }
            }

            // With an unchanged scale levels are kept up to the previous level; otherwise
            // levels are added until one of them has overlapping labels.
            if (lastScale != scale && !allTicksFit) {
                break;
            }
            maxVisibleLevel = lvl;
            // At an unchanged scale the loop stops at the previous level, so panning neither adds
            // nor drops levels.
            if (lastScale == scale && lvl == lastLevel) {
                break;
            }
        }

        for (final Map.Entry<Long, Label> entry: labels.entrySet()) {
            // A label kept in a level that later broke the loop is in visible but above
            // maxVisibleLevel, so it is hidden: if one level-5 tick fits but another collides, the
            // loop stops with maxVisibleLevel 4 and the first one stays hidden.
            final boolean isVisible =
                    visible.containsKey(entry.getKey()) &&
                    entry.getValue().level <= maxVisibleLevel;

            // Hidden labels keep following the axis while they fade out.
            if (!isVisible) {
                positionLabel(axis, first, last, entry.getValue());
            }

            // setVisible() is called only on a change, so fades already running are not restarted
            // on every update.
            if (entry.getValue().isVisible() != isVisible) {
                entry.getValue().setVisible(isVisible);
            }
        }

        // Compared with exact float equality next time, so any zoom change, however small, reruns
        // the overlap tests.
        lastScale = scale;
        lastLevel = maxVisibleLevel;
    }

    /**
     * Draws each label that is not fully transparent at its left edge, in the band below the
     * chart bounds.
     */
    final void draw(final Canvas canvas) {
        final float y = chart.getChartBounds().bottom + labelTextSize * 1.5f;
        for (final Label l: labels.values()) {
            if (l.alphaAnimator.value == 0) {
                continue;
            }
            paint.setAlpha(l.alphaAnimator.value);
            canvas.drawText(l.text, l.x, y, paint);
        }
    }
}
