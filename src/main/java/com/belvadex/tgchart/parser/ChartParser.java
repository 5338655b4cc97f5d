/*
 * Turns a JSON array of chart descriptions into ChartData objects and stops at the first problem
 * with a ChartParseException. Each chart object is read in dependent stages: 'types' picks exactly
 * one x column and declares the line columns, 'columns' supplies values under those names, then
 * 'names' and 'colors' must give an entry for every line. Each column is an array whose element 0
 * is its name and whose remaining elements are values: longs for the x column, ints for lines.
 */
package com.belvadex.tgchart.parser;

import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChartParser {

    private static ChartData parseChart(JSONObject json) throws ChartParseException {
        try {
            // parsing chart structure types (each column should have one type)
            JSONObject types = getObject(json, "types");
            String xType = null;
            Map<String, ChartLine> lines = new HashMap<>();
            for (Iterator<String> it = types.keys(); it.hasNext(); ) {
                String column = it.next();
                String type = types.getString(column);
                if ("x".equals(type)) {
                    // A second x column is rejected rather than replacing the first.
                    if (xType != null) {
                        throw new ChartParseException("more then one 'x' type", null);
                    }
                    xType = column;
                } else if ("line".equals(type)) {
                    if (lines.containsKey(column)) {
                        throw new ChartParseException("duplicated line: " + column, null);
                    }
                    lines.put(column, new ChartLine(column));
                } else {
                    // custom type - ignoring
                }
            }
            if (xType == null) {
                throw new ChartParseException("column with 'x' type not found", null);
            }

            // parsing data
            long[] xvalues = null;
            JSONArray columns = getArray(json, "columns");
            for (int ci = 0; ci < columns.length(); ci++) {
                JSONArray column;
                try {
                    column = columns.getJSONArray(ci);
                } catch (JSONException e) {
                    throw new ChartParseException("column data should be array", e);
                }

                // Every data column must be the x column or a declared line, so a column whose
                // type was ignored as custom is rejected by findLine. If a name repeats, the later
                // column's values replace the earlier ones.
                String columnName = readColumnName(column);
                if (xType.equals(columnName)) {
                    xvalues = readLongColumn(column);
                } else {
                    ChartLine line = findLine(lines, columnName);
                    line.yValues = readIntColumn(column);
                }
            }
            if (xvalues == null) {
                throw new ChartParseException("no data found for 'x' column", null);
            }
            // Each declared line needs its own data column; the x column check above runs first.
            for (String line : lines.keySet()) {
                if (lines.get(line).yValues == null) {
                    throw new ChartParseException("no data found for column: " + line, null);
                }
            }

            // parsing captions
            JSONObject names = getObject(json, "names");
            // Every line must have a caption; extra keys in 'names' are ignored.
            for (String line : lines.keySet()) {
                try {
                    ChartLine entry = findLine(lines, line);
                    entry.name = names.getString(line);
                } catch (JSONException e) {
                    throw new ChartParseException("name not found for line: " + line, e);
                }
            }

            // parsing colors
            JSONObject colors = getObject(json, "colors");
            for (String line : lines.keySet()) {
                ChartLine entry = findLine(lines, line);
                entry.color = parseColor(colors, line);
            }

            try {
                // HashMap order is unspecified, so lines are sorted by key to get a stable order.
                // An IllegalArgumentException from constructing ChartData becomes a
                // ChartParseException with the same message.
                ChartLine[] data = lines.values().toArray(new ChartLine[0]);
                Arrays.sort(data, (o1, o2) -> o1.key.compareTo(o2.key));
                return new ChartData(xvalues, data);
            } catch (IllegalArgumentException e) {
                throw new ChartParseException(e.getMessage(), e);
            }
        } catch (JSONException e) {
            throw new ChartParseException("unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up a line declared in 'types'; an unknown name is a parse error, not a null.
     */
    private static ChartLine findLine(Map<String, ChartLine> lines, String line) throws ChartParseException {
        ChartLine entry = lines.get(line);
        if (entry == null) {
            throw new ChartParseException("line not found (not specified in types): " + line, null);
        }
        return entry;
    }

    /**
     * Element 0 of a column array holds its name, so an empty array fails here.
     */
    private static String readColumnName(JSONArray column) throws ChartParseException {
        try {
            return column.getString(0);
        } catch (JSONException e) {
            throw new ChartParseException("column name expected at position 0", e);
        }
    }

    /**
     * The input must be a JSON array whose every element is a chart object; one bad chart fails
     * the whole call and no partial list is returned. An unparsable top level and a non-object
     * element both report 'array of charts expected'.
     */
    public static List<ChartData> parseCharts(String rawJson) throws ChartParseException {
        try {
            JSONArray json = new JSONArray(rawJson);
            List<ChartData> result = new ArrayList<>(json.length());
            for (int i = 0; i < json.length(); i++) {
                result.add(parseChart(json.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new ChartParseException("array of charts expected", null);
        }
    }

    /**
     * Turns a missing or wrongly typed member into a parse error that names it.
     */
    private static JSONObject getObject(JSONObject json, String name) throws ChartParseException {
        try {
            return json.getJSONObject(name);
        } catch (JSONException e) {
            throw new ChartParseException("'" + name + "' not found", e);
        }
    }

    /**
     * Same as getObject, but for array members.
     */
    private static JSONArray getArray(JSONObject json, String name) throws ChartParseException {
        try {
            return json.getJSONArray(name);
        } catch (JSONException e) {
            throw new ChartParseException("'" + name + "' not found", e);
        }
    }

    /**
     * Reads the values after the name into an array one shorter than the column, e.g. ["y0", 5, 7]
     * gives [5, 7]; a column holding only a name yields an empty array.
     */
    private static int[] readIntColumn(JSONArray column) throws ChartParseException {
        int[] data = new int[column.length() - 1];
        for (int i = 1; i < column.length(); i++) {
            try {
                data[i - 1] = column.getInt(i);
            } catch (JSONException e) {
                throw new ChartParseException("wrong column data format (int expected)", e);
            }
        }
        return data;
    }

    /**
     * Accepts only #RRGGBB and forces full alpha, so "#102030" becomes 0xFF102030. A wrong length,
     * a missing '#' or non-hex digits all end in the same bad-format error.
     */
    private static int parseColor(JSONObject colors, String line) throws ChartParseException {
        String color;
        try {
            color = colors.getString(line);
        } catch (JSONException e) {
            throw new ChartParseException("color not found for line: " + line, e);
        }

        Integer parsed = null;
        if (color.length() == 7 && color.startsWith("#")) {
            try {
                parsed = 0xff000000 | Integer.parseInt(color.substring(1), 16);
            } catch (NumberFormatException e) {
                // parsed stays null and is reported below
            }
        }
        if (parsed == null) {
            throw new ChartParseException("bad color format (#RRGGBB expected): " + color, null);
        }
        return parsed;
    }

    /**
     * Same layout as readIntColumn but with long values; used for the x column.
     */
    private static long[] readLongColumn(JSONArray column) throws ChartParseException {
        long[] data = new long[column.length() - 1];
        for (int i = 1; i < column.length(); i++) {
            try {
                data[i - 1] = column.getLong(i);
            } catch (JSONException e) {
                throw new ChartParseException("wrong column data format (long expected)", e);
            }
        }
        return data;
    }

}
