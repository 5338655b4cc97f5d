/*
 * Builds the about dialog from an HTML-formatted string resource, with a single close button whose
 * listener is null.
 */
package com.belvadex.tgchart;

import android.app.Dialog;
import android.text.Html;
import android.text.Spanned;

public final class AboutDialog extends androidx.e.a.c {

    @Override
    public final Dialog b() {
        androidx.appcompat.app.b.a builder = new androidx.appcompat.app.b.a(i());

        Spanned msg = Html.fromHtml(k().getString(R.string.about_message));

        builder.a.h = msg;
        builder.a.l = builder.a.a.getText(R.string.close);
        builder.a.n = null;
        return builder.a();
    }
}
