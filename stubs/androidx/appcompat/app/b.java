/*
 * Stand-in: the shrunk name under which AboutDialog builds AppCompat's alert dialog. b.a is the
 * builder; its field a holds the dialog's parameters, and a() hands them on to the real
 * AlertDialog.Builder.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class b {

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        public AlertDialog a() {
            return new AlertDialog.Builder(a.a)
                    .setMessage(a.h)
                    .setPositiveButton(a.l, a.n)
                    .create();
        }
    }

    public static final class Params {
        public final Context a;
        public CharSequence h;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        Params(Context context) {
            a = context;
        }
    }
}
