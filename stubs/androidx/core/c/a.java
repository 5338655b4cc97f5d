/*
 * Stand-in: the shrunk name under which InfoView and DateLabelFormatter read the locale through
 * core's LocaleListCompat; c() gives the default locale list and b() its first locale.
 */
package androidx.core.c;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class a {
    public static LocaleListCompat c() {
        return LocaleListCompat.getDefault();
    }

    public static Locale b() {
        return c().get(0);
    }
}
