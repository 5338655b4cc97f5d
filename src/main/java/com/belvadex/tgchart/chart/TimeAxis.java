/*
 * Maps timestamps in [min, max] linearly onto the horizontal span of the shared bounds; xToTime
 * inverts timeToX, rounding to whole milliseconds.
 */
package com.belvadex.tgchart.chart;

import android.graphics.RectF;

final class TimeAxis
{
    long min;
    long max;

    private RectF bounds;

    TimeAxis(RectF bounds)
    {
        min=0;
        // 30 days
        max = 2592000000L;
        this.bounds = bounds;
    }

    private long range()
    {
        return max- min;
    }

    final float pixelsPerMs() {
        return bounds.width() / range();
    }

    final float timeToX(long time)
    {
        return bounds.left + pixelsPerMs() * (time - min);
    }

    final long xToTime(float x)
    {
        double dx = x - bounds.left;
        return min + Math.round(dx / pixelsPerMs());
    }
}
