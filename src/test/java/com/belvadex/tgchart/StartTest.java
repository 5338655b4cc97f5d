/*
 * Launches MainActivity under Robolectric and parses the bundled chart_data.json asset directly,
 * then checks the screen against that data: one card under chartsParent per parsed chart, each
 * titled by its zero-based index and holding one legend child per line, plus the action bar
 * subtitle.
 */
package com.belvadex.tgchart;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.belvadex.tgchart.chart.ChartLegend;
import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.parser.ChartParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void showsOneCardPerChartWithTitleAndLegend() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<ChartData> charts;
        try (InputStream in = activity.getAssets().open("chart_data.json")) {
            // Parsing in the test makes the expected counts follow the data file, and the stream
            // is closed before any assertion runs.
            charts = ChartParser.parseCharts(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        ViewGroup parent = activity.findViewById(R.id.chartsParent);
        assertEquals(charts.size(), parent.getChildCount());
        for (int i = 0; i < charts.size(); i++) {
            ViewGroup card = Views.card(activity, i);
            // Titles count from zero, so the first card must read Chart 0.
            assertEquals("Chart " + i, ((TextView) card.findViewById(R.id.title)).getText().toString());
            ChartLegend legend = Views.find(card, ChartLegend.class);
            assertEquals(charts.get(i).lines.length, legend.getChildCount());
        }
        assertEquals("t.me/sample_dev", activity.getSupportActionBar().getSubtitle().toString());
    }
}
