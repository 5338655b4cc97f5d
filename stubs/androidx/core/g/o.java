/*
 * Stand-in: the shrunk name under which MainActivity uses core's ViewCompat; a() generates a new
 * view id.
 */
package androidx.core.g;

import androidx.core.view.ViewCompat;

public class o {
    public static int a() {
        return ViewCompat.generateViewId();
    }
}
