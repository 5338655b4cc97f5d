/*
 * Stand-in: the shrunk name under which MainActivity uses the support FragmentManager; a() begins
 * a transaction.
 */
package androidx.e.a;

import androidx.fragment.app.FragmentManager;

public class i {
    private final FragmentManager manager;

    public i(FragmentManager manager) {
        this.manager = manager;
    }

    public n a() {
        return new n(manager.beginTransaction());
    }
}
