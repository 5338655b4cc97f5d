/*
 * Reads chart JSON from the app assets, parses it into a list of chart data and inflates one item
 * per chart, wiring a main chart, a range preview, a legend and an info panel together. Legend
 * changes push the enabled line set to the other three views, the preview's range drives the
 * chart's viewport, and the chart's selection updates and fades the info panel. View ids come from
 * IdSequence, which is kept in the saved instance state so that recreated views get the same ids
 * in the same order. A menu item flips a night-mode preference and recreates the activity so
 * onCreate applies the other theme.
 */
package com.belvadex.tgchart;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvadex.tgchart.chart.Chart;
import com.belvadex.tgchart.chart.ChartLegend;
import com.belvadex.tgchart.chart.ChartPreview;
import com.belvadex.tgchart.chart.InfoView;
import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.parser.ChartParseException;
import com.belvadex.tgchart.parser.ChartParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private IdSequence idSequence;

    /**
     * Hands out ids in call order: the n-th nextId call returns the n-th stored id, so views must
     * be created in the same order on every creation or ids land on different views.
     */
    static class IdSequence {

        ArrayList<Integer> ids;
        private int position = 0;

        IdSequence(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                ids = savedInstanceState.getIntegerArrayList(IdSequence.class.getName());
            }
            if (ids == null) {
                ids = new ArrayList<>();
            }
        }

        /**
         * Example: with two restored ids, the first two calls return them at positions 0 and 1;
         * the third call finds position equal to size 2, takes ViewCompat.generateViewId() and
         * appends it so it too is saved.
         */
        final int nextId() {
            int id;
            if (position == ids.size()) {
                id = ViewCompat.generateViewId();
                ids.add(id);
            } else {
                id = ids.get(position);
            }
            position += 1;
            return id;
        }
    }

    private List<ChartData> loadCharts() {
        try {
            return ChartParser.parseCharts(readChartJson());
        } catch (ChartParseException e) {
            throw new RuntimeException(e);
        }
    }

    private String readChartJson() {
        try {
            InputStream is = getAssets().open("chart_data.json");

            // The buffer is sized from what available() reports, filled by a single read, and the
            // bytes are decoded as UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, "UTF-8");

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the inflated views use the chosen theme; with no stored
        // preference the day theme is used.
        setTheme(getPreferences(MODE_PRIVATE).getBoolean("isNightMode", false) ? R.style.AppThemeNight : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getSupportActionBar().setSubtitle(Html.fromHtml("<small>t.me/sample_dev<small>"));

        // Built before any nextId call so that restored ids are replayed from the start of the
        // list.
        idSequence = new IdSequence(savedInstanceState);

        List<ChartData> charts = loadCharts();

        if (charts.size() > 0) {

            ViewGroup chartsParent = findViewById(R.id.chartsParent);

            for (int i = 0; i < charts.size(); i++) {
                final ChartData chart = charts.get(i);

                View itemView = getLayoutInflater().inflate(R.layout.chart, chartsParent, false);

                chartsParent.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView title = itemView.findViewById(R.id.title);
                // Titles use the zero-based list index.
                title.setText(getString(R.string.chart_title, String.valueOf(i)));

                final Chart chartView = itemView.findViewById(R.id.chart);
                chartView.setData(chart);
                // Each chart takes three ids in chart, preview, legend order, so chart i uses
                // entries 3i to 3i+2 of the sequence.
                chartView.setId(idSequence.nextId());

                final ChartPreview preview = itemView.findViewById(R.id.preview);
                preview.setData(chart);
                preview.setId(idSequence.nextId());

                final ChartLegend legend = itemView.findViewById(R.id.legend);
                legend.setData(chart);
                legend.setId(idSequence.nextId());

                final InfoView infoView = itemView.findViewById(R.id.info);
                infoView.setData(chart);
                // Kept invisible until the first selection fades it in.
                infoView.setAlpha(0f);

                legend.setListener(new ChartLegend.ChangeListener() {
                    @Override
                    public final void onChanged() {
                        Set<String> enabledLines = legend.getEnabledLines();
                        chartView.setEnabledLines(enabledLines);
                        preview.setEnabledLines(enabledLines);
                        infoView.setEnabledLines(enabledLines);
                    }
                });

                chartView.setListener(new Chart.SelectionListener() {

                    // Holds the previous selection so the panel fades in only when going from no
                    // selection to an index and fades out only on the reverse; moving between
                    // indexes just updates the shown data.
                    private Integer lastIndex = null;

                    @Override
                    public final void onSelected(Integer index) {

                        if (index != null) {
                            infoView.setDataIndex(index);

                            if (lastIndex == null) {
                                infoView.setAlpha(0f);
                                infoView.animate().alpha(1f);
                            }
                        } else if (lastIndex != null) {
                            infoView.animate().alpha(0f);
                        }

                        lastIndex = index;
                    }
                });

                // Copies the preview's current range to the chart so both match before any range
                // change reaches the listener below.
                chartView.setViewport(preview.getViewportStart(), preview.getViewportEnd());

                preview.setListener(new ChartPreview.RangeListener() {
                    @Override
                    public final void onRangeChanged(long start, long end) {
                        chartView.setViewport(start, end);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about:
                DialogFragment dialog = new AboutDialog();
                FragmentManager fragmentManager = getSupportFragmentManager();
                dialog.setCancelable(false);
                dialog.setShowsDialog(true);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(dialog, null);
                transaction.commit();
                return true;
            case R.id.action_theme:
                boolean isNight = getPreferences(MODE_PRIVATE).getBoolean("isNightMode", false);
                // Stores the inverted flag; after recreate, onCreate reads it to pick the theme.
                getPreferences(MODE_PRIVATE).edit().putBoolean("isNightMode", !isNight).apply();

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                recreate();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves every id handed out so far, including ones appended during this run, so the next
        // creation replays them.
        outState.putIntegerArrayList(IdSequence.class.getName(), idSequence.ids);
    }
}
