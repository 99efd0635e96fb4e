// Stub: replaces the obfuscated support-library FragmentTransaction (android.support.v4.b.w);
// hands on to the framework's android.app.FragmentTransaction.
package android.support.v4.b;

import android.app.FragmentTransaction;

public class w {

    private final FragmentTransaction transaction;

    w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace */
    public w a(int containerViewId, m fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** commit */
    public int b() {
        return transaction.commit();
    }
}
