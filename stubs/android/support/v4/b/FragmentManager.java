// Stub: replaces the obfuscated support-library FragmentManager, the type that c.e() and m.k()
// return (the sources never name it); hands on to the framework's android.app.FragmentManager.
package android.support.v4.b;

public class FragmentManager {

    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public w a() {
        return new w(manager.beginTransaction());
    }
}
