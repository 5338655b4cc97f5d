/*
 * Stand-in: the shrunk name under which AboutDialog extends the support DialogFragment. Field h is
 * whether the dialog can be cancelled and i whether the fragment shows as a dialog; b() makes the
 * dialog, i() gives the context and k() the resources.
 */
package androidx.e.a;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class c extends DialogFragment {
    public boolean h = true;
    public boolean i = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(h);
        setShowsDialog(i);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return b();
    }

    public Dialog b() {
        return super.onCreateDialog(null);
    }

    public final Context i() {
        return getContext();
    }

    public final Resources k() {
        return getResources();
    }
}
