/*
 * Records what a view draws into a real ARGB bitmap sized to that view: every text string, each
 * path and rectangle colour in call order, and the number of lines. Tests can then check drawing
 * without reading pixels.
 */
package com.belvadex.tgchart.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/** A bitmap canvas that also records what a view draws on it. */
final class RecordingCanvas extends Canvas {
    final List<String> texts = new ArrayList<>();
    final List<Integer> pathColors = new ArrayList<>();
    final List<Integer> rectColors = new ArrayList<>();
    int lines;

    RecordingCanvas(int width, int height) {
        super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * The view needs a nonzero width and height, since Bitmap.createBitmap rejects zero sizes, so
     * only laid-out views can be drawn here.
     */
    static RecordingCanvas draw(android.view.View view) {
        RecordingCanvas canvas = new RecordingCanvas(view.getWidth(), view.getHeight());
        view.draw(canvas);
        return canvas;
    }

    /**
     * Other draw calls, including other overloads of these four, reach the bitmap unrecorded.
     */
    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        pathColors.add(paint.getColor());
        super.drawPath(path, paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        rectColors.add(paint.getColor());
        super.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        lines++;
        super.drawLine(startX, startY, stopX, stopY, paint);
    }
}
