/*
 * Pairs a shared x axis with chart lines, rejecting any line whose y count differs from the x
 * count.
 */
package com.belvadex.tgchart.chart.data;

public final class ChartData {
    public long[] xValues;
    public ChartLine[] lines;

    public ChartData(long[] xValues, ChartLine[] lines) {
        this.xValues = xValues;
        this.lines = lines;

        validate();
    }

    private void validate() {
        for (ChartLine line : lines) {
            // Equal lengths let one index read x and each line's y.
            if (line.yValues.length != xValues.length) {
                throw new IllegalArgumentException("line data size not equals to x data size (line: " + line.name + ")");
            }
        }
    }
}
