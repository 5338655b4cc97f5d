/*
 * Stand-in: the shrunk name under which MainActivity uses a support FragmentTransaction; a() adds
 * a fragment with no container and b() commits.
 */
package androidx.e.a;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class n {
    private final FragmentTransaction transaction;

    n(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public n a(Fragment fragment) {
        transaction.add(fragment, null);
        return this;
    }

    public int b() {
        return transaction.commit();
    }
}
