/*
 * Maps an int value onto a Y pixel in the shared bounds, min at the bottom edge and max at the
 * top.
 */
package com.belvadex.tgchart.chart;

import android.graphics.RectF;

final class ValueAxis
{
    int min;
    int max;
    private RectF bounds;

    ValueAxis(RectF bounds)
    {
        min=0;
        max = 100;
        this.bounds = bounds;
    }

    final long range() {
        return max - min;
    }

    final float toY(int value) {
        return bounds.bottom - ((float) (value - min)) / range() * bounds.height();
    }
}
