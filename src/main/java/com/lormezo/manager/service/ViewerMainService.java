/*
 * Runs a bound Android service that clients reach through a Messenger. Messages with what 1 and 2
 * add or remove the sender's replyTo messenger from the client list, and code 100 logs details
 * from the shared VersionChecker. onCreate builds the handler and messenger that onBind hands out,
 * so binding relies on onCreate having run first. Messages reach dispatchMessage on the thread
 * whose Looper the handler was created on.
 */
package com.lormezo.manager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lormezo.manager.debug.VersionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewerMainService extends Service {

    /**
     * Registered reply messengers. An ArrayList lets the same messenger be registered twice, and
     * remove drops only the first match.
     */
    private ArrayList<Messenger> clients;
    private VersionChecker       versionChecker;
    private Context              context;
    private IncomingHandler      handler;
    private Messenger            messenger;

    private void initialize() {

        context         = this;
        versionChecker  = VersionChecker.getInstance();
        clients         = new ArrayList<Messenger>();
        // Created in onCreate on the service's main thread, so the handler binds to that thread's
        // Looper and every client-list change happens on it.
        handler         = new IncomingHandler(this);
        messenger       = new Messenger(handler);
    }

    private void cleanup() {

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every binding client gets the same binder, backed by the one handler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {

        Log.e("Tracer", "[Main] Viewer Service Create");

        initialize();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        Log.e("Tracer", "[Main] Viewer Service Destroy");

        cleanup();

        super.onDestroy();
    }

    private void dispatchMessage(Message msg) {

        if ( msg != null ) {

            switch (msg.what) {

                case 1:
                    Log.d("Tracer", "[ViewerMain] register client!");
                    // If the client left replyTo unset, null is stored in the list.
                    clients.add(msg.replyTo);
                    break;
                case 2:
                    Log.d("Tracer", "[ViewerMain] unregister client!");
                    clients.remove(msg.replyTo);
                    break;

                case 100: {

                    Log.d("Tracer", "[ViewerMain] CONN_AP2P_SUCCESS client! [" + versionChecker.getTitle() + "][" + versionChecker.getName() + "]");
                    break;
                }
                case 102: {

                    if (versionChecker.isUpdateAvailable()) {
                    }
                    break;
                }

            }
        }
    }

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service reachable.
     * Once the service has been collected, messages are dropped silently.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<ViewerMainService> owner;

        public IncomingHandler(ViewerMainService owner ) {

            this.owner = new WeakReference<ViewerMainService>(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            ViewerMainService service = owner.get();

            if ( service != null ) {
                service.dispatchMessage(msg);
            }
        }
    }
}
