package com.belvadex.tgchart.styles;

import com.belvadex.tgchart.R;

/**
 * Attribute arrays that BaseChart and ChartPreview pass to obtainStyledAttributes.
 */
public final class Styleable {
    public static final int[] BaseChart = R.styleable.BaseChart;
    public static final int[] ChartPreview = R.styleable.ChartPreview;

    private Styleable() {
    }
}
