/*
 * Builds the about dialog from an HTML-formatted string resource, with a single close button whose
 * listener is null.
 */
package com.belvadex.tgchart;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public final class AboutDialog extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        Spanned msg = Html.fromHtml(getResources().getString(R.string.about_message));

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.close, null);
        return builder.create();
    }
}
