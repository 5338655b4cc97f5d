/*
 * Shows a date plus one colored name and value row per data line for a single selected data index.
 * setData must run first: it rebuilds the rows and stores each row's value TextView in an array
 * indexed like data.lines. setDataIndex and setEnabledLines rely on that shared index to fill in
 * values and to hide rows.
 */
package com.belvadex.tgchart.chart;

import android.content.Context;
import android.icu.text.DateTimePatternGenerator;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;

import com.belvadex.tgchart.R;
import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class InfoView extends FrameLayout
{
    private ChartData data;
    private TextView dateView;
    private DateFormat dateFormat;
    private TextView[] valueViews;

    public InfoView(final Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        // The first locale of the default list drives both the pattern and the formatter.
        Locale locale = LocaleListCompat.getDefault().get(0);
        String pattern;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Get format for the current locale
            DateTimePatternGenerator g = DateTimePatternGenerator.getInstance(locale);
            // The skeleton asks for weekday, abbreviated month and day; the generator orders and
            // punctuates them for the locale.
            pattern = g.getBestPattern("EEEMMMd");
        }
        else
            pattern = "EEE, MMM d";

        dateFormat = new SimpleDateFormat(pattern, locale);
        // The chart's points are UTC days.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // attachToRoot true makes the inflated layout this frame's content, so findViewById can
        // reach its children.
        LayoutInflater.from(context).inflate(R.layout.info, this, true);
        dateView = findViewById(R.id.dateTextView);
    }

    public void setData(ChartData data)
    {
        this.data = data;

        ViewGroup itemsParent = findViewById(R.id.itemsParent);
        // Removing the old rows first lets setData run again with a different set of lines.
        itemsParent.removeAllViews();

        ChartLine[] lines = this.data.lines;
        valueViews = new TextView[lines.length];

        for (int index = 0; index < lines.length; index++)
        {
            ChartLine line = lines[index];

            // attachToRoot false returns the row itself, which is then added explicitly.
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.info_item, itemsParent, false);
            itemsParent.addView(itemView);

            TextView valueView = itemView.findViewById(R.id.valueTextView);
            valueView.setTextColor(line.color);
            valueViews[index] = valueView;

            TextView nameView = itemView.findViewById(R.id.nameTextView);
            nameView.setTextColor(line.color);
            nameView.setText(line.name);
        }
    }

    public void setDataIndex(final int dataIndex)
    {
        // dataIndex must be a valid index into xValues; values are written for every line, hidden
        // rows included.
        dateView.setText(dateFormat.format(new Date(data.xValues[dataIndex])));

        ChartLine[] lines=data.lines;
        for (int lineIndex=0; lineIndex < lines.length; lineIndex++)
            valueViews[lineIndex].setText(String.valueOf(lines[lineIndex].yValues[dataIndex]));
    }

    public void setEnabledLines(Set<String> enabledLines)
    {
        ChartLine[] lines=data.lines;
        for (int lineIndex=0; lineIndex < lines.length; lineIndex++)
        {
            // Expects a non-null set; unlike BaseChart, null does not mean all lines. The value's
            // parent view is hidden with GONE so the row takes no space.
            boolean visible=enabledLines.contains(lines[lineIndex].key);
            ((View) valueViews[lineIndex].getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
