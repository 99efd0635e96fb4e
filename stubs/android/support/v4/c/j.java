// Stub: replaces the obfuscated support-library LocalBroadcastManager (android.support.v4.c.j);
// hands on to the real-named android.support.v4.content.LocalBroadcastManager, so both are one bus.
package android.support.v4.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class j {

    private final LocalBroadcastManager manager;

    private j(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance */
    public static j a(Context context) {
        return new j(LocalBroadcastManager.getInstance(context));
    }

    /** registerReceiver */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** unregisterReceiver */
    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
