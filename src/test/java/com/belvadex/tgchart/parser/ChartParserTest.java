/*
 * Feeds hand-built JSON to ChartParser.parseCharts and checks either the parsed ChartData or the
 * exact message of the ChartParseException thrown. chart() wraps columns, types and colours in a
 * one-chart array with fixed names, so each case varies one part.
 */
package com.belvadex.tgchart.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belvadex.tgchart.chart.data.ChartData;

import java.util.List;

import org.junit.Test;

public class ChartParserTest {

    private static String chart(String columns, String types, String colors) {
        return "[{\"columns\":" + columns + ",\"types\":" + types
                + ",\"names\":{\"y0\":\"Zero\",\"y1\":\"One\"},\"colors\":" + colors + "}]";
    }

    /**
     * Columns are out of order, with y1 first and x in the middle, so the test shows that lines
     * come out sorted by key and that x is found by its type, not its place.
     */
    private static final String COLUMNS = "[[\"y1\",5,6],[\"x\",100,200],[\"y0\",1,2]]";
    private static final String TYPES = "{\"x\":\"x\",\"y0\":\"line\",\"y1\":\"line\"}";
    private static final String COLORS = "{\"y0\":\"#3DC23F\",\"y1\":\"#F34C44\"}";

    @Test
    public void parsesLinesInKeyOrderWithOpaqueColours() throws ChartParseException {
        List<ChartData> charts = ChartParser.parseCharts(chart(COLUMNS, TYPES, COLORS));
        assertEquals(1, charts.size());
        ChartData data = charts.get(0);
        assertArrayEquals(new long[] {100, 200}, data.xValues);
        assertEquals("y0", data.lines[0].key);
        assertEquals("Zero", data.lines[0].name);
        // Six hex digits gain a full alpha byte, giving an opaque colour.
        assertEquals(0xFF3DC23F, data.lines[0].color);
        assertArrayEquals(new int[] {1, 2}, data.lines[0].yValues);
        assertEquals("One", data.lines[1].name);
        assertArrayEquals(new int[] {5, 6}, data.lines[1].yValues);
    }

    private static void assertRejected(String json, String message) {
        try {
            ChartParser.parseCharts(json);
            // fail throws an AssertionError, which the catch below does not take, so accepted
            // input fails the test.
            fail("accepted: " + json);
        } catch (ChartParseException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void rejectsBadInputSayingWhatIsWrong() {
        // Messages are compared in full, and each case breaks one rule.
        assertRejected("{}", "array of charts expected");
        assertRejected(chart(COLUMNS, "{\"y0\":\"line\",\"y1\":\"line\"}", COLORS),
                "column with 'x' type not found");
        assertRejected(chart(COLUMNS, "{\"x\":\"x\",\"y0\":\"line\"}", COLORS),
                "line not found (not specified in types): y1");
        // Five digits and a non-hex letter give the same message.
        assertRejected(chart(COLUMNS, TYPES, "{\"y0\":\"#3DC23\",\"y1\":\"#F34C44\"}"),
                "bad color format (#RRGGBB expected): #3DC23");
        assertRejected(chart(COLUMNS, TYPES, "{\"y0\":\"#3DC23G\",\"y1\":\"#F34C44\"}"),
                "bad color format (#RRGGBB expected): #3DC23G");
        // y0 has one value against two x values.
        assertRejected(chart("[[\"y1\",5,6],[\"x\",100,200],[\"y0\",1]]", TYPES, COLORS),
                "line data size not equals to x data size (line: Zero)");
        assertRejected(chart("[[\"y1\",5,6],[\"x\",100,200]]", TYPES, COLORS),
                "no data found for column: y0");
    }
}
