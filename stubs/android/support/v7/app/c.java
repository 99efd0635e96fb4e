// Stub: replaces the obfuscated support-library AppCompatActivity (android.support.v7.app.c);
// a framework Activity whose e() hands out its fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.FragmentManager;

public class c extends Activity {

    /** getSupportFragmentManager */
    public FragmentManager e() {
        return new FragmentManager(getFragmentManager());
    }
}
