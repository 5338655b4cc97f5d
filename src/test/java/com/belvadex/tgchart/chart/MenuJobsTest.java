/*
 * Drives MainActivity's options menu under Robolectric. The about item opens a dialog with styled
 * text and a close button. The theme item flips night mode, stores the choice in the activity's
 * preferences and recreates the activity, and recreation keeps a card's view ids, legend checks
 * and preview window. Checks read controller.get() again after each change because the controller
 * follows the current activity, and the main looper is idled after each click so posted work runs
 * first.
 */
package com.belvadex.tgchart.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvadex.tgchart.MainActivity;
import com.belvadex.tgchart.R;
import com.belvadex.tgchart.Views;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The menu's jobs and what comes back when MainActivity is recreated. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own fully set-up activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    @Test
    public void aboutShowsTheMessageWithACloseButton() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString(), message.toString().startsWith("Charts\nLine charts"));
        // There is exactly one StyleSpan, so the message must stay Spanned for this cast to work.
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), StyleSpan.class).length);
        Button close = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Close", close.getText().toString());

        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static int maskColor(Context context) {
        TypedValue value = new TypedValue();
        // Resolves the theme attribute to its raw colour; the true flag follows references to the
        // final value.
        context.getTheme().resolveAttribute(R.attr.previewMaskColor, value, true);
        return value.data;
    }

    /** Picks the theme item and returns the recreated activity's preview mask colour. */
    private int flipTheme() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_theme);
        shadowOf(Looper.getMainLooper()).idle();
        ChartPreview preview = Views.find(Views.card(controller.get(), 0), ChartPreview.class);
        // The preview's first recorded rectangle is its mask, and it must match the colour the new
        // theme resolves.
        int drawn = RecordingCanvas.draw(preview).rectColors.get(0);
        assertEquals(maskColor(controller.get()), drawn);
        return drawn;
    }

    @Test
    public void themeItemFlipsNightModeAndRecreatesInTheOtherTheme() {
        MainActivity day = controller.get();
        int dayMask = maskColor(day);

        int nightMask = flipTheme();
        // Recreation replaces the activity object, so the controller no longer returns the first
        // one.
        assertNotEquals(day, controller.get());
        // The default passed is the opposite of the expected value, so a missing key fails the
        // check.
        assertTrue(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("isNightMode", false));
        assertNotEquals(dayMask, nightMask);

        assertEquals(dayMask, flipTheme());
        assertFalse(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("isNightMode", true));
    }

    @Test
    public void recreationKeepsIdsLegendChecksAndPreviewRange() {
        // Legend child 2 of the second card is line y2, as the checks after recreation show.
        ViewGroup card = Views.card(controller.get(), 1);
        ChartPreview preview = Views.find(card, ChartPreview.class);
        ChartLegend legend = Views.find(card, ChartLegend.class);
        Chart chart = Views.find(card, Chart.class);
        ((CheckBox) legend.getChildAt(2)).performClick();
        RecordingCanvas.draw(preview);
        float rightX = preview.getAxisX().timeToX(preview.getViewportEnd()) - 4;
        ChartJobsTest.drag(preview, rightX, rightX - 40);
        long start = preview.getViewportStart();
        long end = preview.getViewportEnd();
        assertNotEquals(preview.getData().xValues[44], end);
        int[] ids = {chart.getId(), preview.getId(), legend.getId()};

        // recreate destroys this activity and builds a new one from its saved instance state, as
        // on a configuration change.
        controller.recreate();

        card = Views.card(controller.get(), 1);
        preview = Views.find(card, ChartPreview.class);
        legend = Views.find(card, ChartLegend.class);
        chart = Views.find(card, Chart.class);
        InfoView info = Views.find(card, InfoView.class);
        // The arrays are compared as strings so that a failure prints both sets of ids.
        assertEquals(Arrays.toString(ids), Arrays.toString(new int[] {chart.getId(), preview.getId(), legend.getId()}));
        assertFalse(((CheckBox) legend.getChildAt(2)).isChecked());
        // The hidden line stays off in the chart, the preview and the info row.
        assertFalse(chart.isLineEnabled("y2") || preview.isLineEnabled("y2"));
        assertEquals(View.GONE, ((ViewGroup) info.findViewById(R.id.itemsParent)).getChildAt(2).getVisibility());
        assertEquals(start, preview.getViewportStart());
        assertEquals(end, preview.getViewportEnd());
        assertEquals(start, chart.getAxisX().min);
        assertEquals(end, chart.getAxisX().max);
    }
}
