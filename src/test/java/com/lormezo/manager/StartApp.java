package com.lormezo.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.lormezo.manager.service.ViewerMainService;
import com.lormezo.server.LormezoServer;
import com.lormezo.testing.TestHosts;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command (README): Robolectric hosts the app. This does the host's part only: it starts
 * the hosts the app talks to on loopback (Xvnc, the LormeZo and update server stand-ins), builds
 * LoginActivity through its lifecycle, grants the storage permission as a user would, lets the
 * splash finish, prints the texts on the screen and writes a picture of the window to
 * target/start-screen.png. -Dextra_host, -Dextra_port, -Dextra_vnc_type and -Dextra_os_type are
 * handed on as the intent's extras (a connection started from another app); -Dextra_port=vnc or
 * =lormezo stands for the port of the Xvnc or the LormeZo stand-in started here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (TestHosts.Vnc vnc = TestHosts.startVnc(null, 800, 600)) {
            vnc.x("xsetroot", "-solid", "#3a6ea5");
            HttpServer update = AppStart.serveVersion(null);
            LormezoServer lormezo = new LormezoServer(0, "127.0.0.1", vnc.port);
            Thread relay = new Thread(lormezo);
            relay.setDaemon(true);
            relay.start();
            System.out.println("Xvnc (other VNC): 127.0.0.1:" + vnc.port + " on " + vnc.display
                    + ", LormeZo server stand-in: 127.0.0.1:" + lormezo.getPort());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
            for (String extra : new String[] {"extra_host", "extra_port", "extra_vnc_type", "extra_os_type"}) {
                String value = System.getProperty(extra);
                if (value != null) {
                    // "vnc" and "lormezo" stand for the ports of the hosts started above
                    value = value.replace("lormezo", String.valueOf(lormezo.getPort())).replace("vnc", String.valueOf(vnc.port));
                    if (extra.equals("extra_host")) {
                        intent.putExtra(extra, value);
                    } else {
                        intent.putExtra(extra, Integer.parseInt(value));
                    }
                }
            }
            List<ActivityController<? extends Activity>> running = new ArrayList<>();
            List<ServiceController<? extends Service>> services = new ArrayList<>();
            running.add(AppStart.launch(true, intent));
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 6) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                // the system's part: what the app starts is started over what it covers, what it
                // finishes goes away and what it uncovers comes back, the services it stops end
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() == null) {
                        System.out.println("asked the system for " + next);
                        continue;
                    }
                    ActivityController<? extends Activity> beneath = running.get(running.size() - 1).pause();
                    running.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup());
                    beneath.stop();
                }
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    if (!next.getComponent().getClassName().equals(ViewerMainService.class.getName())) {
                        services.add(Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Service.class), next).create().startCommand(0, 1));
                    }
                }
                Set<String> stopped = new HashSet<>();
                while ((next = shadowOf(app).getNextStoppedService()) != null) {
                    stopped.add(next.getComponent().getClassName());
                }
                for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                    if (stopped.contains(service.get().getClass().getName()) || shadowOf(service.get()).isStoppedBySelf()) {
                        services.remove(service);
                        service.destroy();
                    }
                }
                for (int i = running.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> activity = running.get(i);
                    if (activity.get().isFinishing()) {
                        running.remove(i);
                        boolean wasOnTop = i == running.size();
                        activity.pause();
                        if (wasOnTop && i > 0) {
                            running.get(i - 1).restart().resume();
                        }
                        activity.stop().destroy();
                    }
                }
            }
            show();
            lormezo.close();
            update.stop(0);
        }
    }

    /** Prints the texts of every window, top last, and draws them into one picture. */
    private static void show() throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        Bitmap picture = null;
        Canvas canvas = null;
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) {
                continue;
            }
            System.out.println("--- " + name);
            for (String text : AppStart.texts(root)) {
                if (!text.isEmpty()) {
                    System.out.println(text);
                }
            }
            if (picture == null) {
                picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(picture);
                canvas.drawColor(Color.WHITE);
            } else {
                canvas.drawColor(0x80000000);
            }
            canvas.save();
            canvas.translate((picture.getWidth() - root.getWidth()) / 2f, (picture.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        if (picture != null) {
            File file = new File("target/start-screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        }
    }
}
