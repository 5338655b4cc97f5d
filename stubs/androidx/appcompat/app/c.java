/*
 * Stand-in: the shrunk name under which MainActivity extends AppCompat's activity. It hands on to
 * the real AppCompatActivity: c().a().a(text) sets the action bar's subtitle, and e() gives the
 * support fragment manager.
 */
package androidx.appcompat.app;

import androidx.e.a.i;

public class c extends AppCompatActivity {

    public Delegate c() {
        return new Delegate();
    }

    public i e() {
        return new i(getSupportFragmentManager());
    }

    public final class Delegate {
        public Bar a() {
            return new Bar(getSupportActionBar());
        }
    }

    public static final class Bar {
        private final ActionBar actionBar;

        Bar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void a(CharSequence subtitle) {
            actionBar.setSubtitle(subtitle);
        }
    }
}
