/*
 * Picks the value step between Y-axis labels so that the number of labels fits the chart height.
 * StepIterator yields steps in increasing order, and layout() rewinds it and takes the first step
 * whose label count, yAxis.range() divided by the step, does not exceed the number of three-line
 * slots in the chart bounds. layout() must run again whenever the range or bounds change.
 */
package com.belvadex.tgchart.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Iterator;

/**
 * Contains info about step between value labels and their styling.
 */
final class AxisYLabels {
    /**
     * Iterator for step values 1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, ...
     * up to 500000000.
     */
    static final class StepIterator implements Iterator {
        private static final int[] mantissas = new int[] { 10, 25, 50 };
        /**
         * Entry 0 is never read, because indexes 0 to 2 return 1, 2 and 5 before this table is
         * used.
         */
        private static final int[] powersOfTen = new int[] { 0, 1, 10, 100, 1000, 10_000, 100_000, 1_000_000, 10_000_000 };

        int index = -1;

        public final Integer nextStep() {
            ++index;

            switch (index) {
                case 0: return 1;
                case 1: return 2;
                case 2: return 5;
                default:
                    // Index 7 gives mantissa 25 (7 % 3 = 1) times 10 (7 / 3 = 2), which is 250.
                    return mantissas[index % mantissas.length] * powersOfTen[index / mantissas.length];
            }
        }

        @Override
        public final boolean hasNext() {
            // True while index is at most 25, so the last step returned, at index 26, is
            // 500000000.
            return (index + 1) / mantissas.length < powersOfTen.length;
        }

        @Override
        public final Object next() {
            return nextStep();
        }
    }

    BaseChart chart;
    Paint paint;
    int stepValue;
    float textSize;
    int lineColor;
    int baseLineColor;
    int textColor;

    private StepIterator steps;

    AxisYLabels(final BaseChart chart, final int lineColor,
                final int baseLineColor, final int textColor,
                final float textSize, final float lineWidth) {
        this.chart = chart;
        this.lineColor = lineColor;
        this.baseLineColor = baseLineColor;
        this.textColor = textColor;
        this.textSize = textSize;

        paint = new Paint();
        paint.setTextSize(this.textSize);
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);

        steps = new StepIterator();
    }

    final void layout() {
        final ValueAxis yAxis = chart.getAxisY();

        // Every label takes the height of three text lines.
        final float labelHeight = textSize * 3;
        // If the chart is shorter than one label, maxCount is 0 and the loop runs to the largest
        // step unless the quotient becomes 0 first. With height 600 and text size 20, maxCount is
        // 10.
        final int maxCount = (int) Math.floor(chart.getChartBounds().height() / labelHeight);

        // Take the first step for which the number of lines fits into the chart height.
        steps.index = -1;
        // Steps are reset on each layout and tried from 1 upward; for range 230 and maxCount 10
        // the quotients are 230, 115, 46, 23, then about 9 at step 25, which is chosen.
        do {
            stepValue = steps.nextStep();
        } while (steps.hasNext() && yAxis.range() / stepValue > maxCount);
    }

    /**
     * Draws the grid lines under the chart lines: the one at yAxis.min in baseLineColor, the
     * others, every stepValue above it, in lineColor.
     */
    final void draw(final Canvas canvas) {
        final ValueAxis yAxis = chart.getAxisY();
        final RectF bounds = chart.getChartBounds();
        for (int value = yAxis.min; value <= yAxis.max; value += stepValue) {
            final float y = yAxis.toY(value);
            paint.setColor(value == yAxis.min ? baseLineColor : lineColor);
            canvas.drawLine(bounds.left, y, bounds.right, y, paint);
        }
    }

    /**
     * Draws each grid line's value in textColor, just above the line at the left edge.
     */
    final void drawLabels(final Canvas canvas) {
        final ValueAxis yAxis = chart.getAxisY();
        final float x = chart.getChartBounds().left;
        paint.setColor(textColor);
        for (int value = yAxis.min; value <= yAxis.max; value += stepValue) {
            canvas.drawText(String.valueOf(value), x, yAxis.toY(value) - textSize / 2, paint);
        }
    }
}
