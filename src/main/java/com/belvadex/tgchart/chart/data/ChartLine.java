/*
 * One chart series; only the key is set by the constructor.
 */
package com.belvadex.tgchart.chart.data;

public final class ChartLine {
    public String key;
    public int color;
    public String name;
    public int[] yValues;

    public ChartLine(String key) {
        this.key = key;
    }
}
