/*
 * Checked error raised by the chart parser; the cause may be null.
 */
package com.belvadex.tgchart.parser;

public final class ChartParseException extends Exception {

    public ChartParseException(String message, Exception parent) {
        super(message, parent);
    }

}
