/*
 * Test helpers that start the app under Robolectric. serveVersion starts a loopback update server
 * and points a system property at it. launch links the data folder, optionally grants storage
 * permissions, registers a set-up ViewerMainService for binding, then runs LoginActivity through
 * setup. waitUntil, idle and click drive the main looper so posted work runs, and texts collects
 * what the screen shows.
 */
package com.lormezo.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormezo.manager.service.ViewerMainService;
import com.lormezo.update.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of a start: the bound service and the user's permission grant, then LoginActivity. */
final class AppStart {

    /**
     * Granted together by launch when granted is true.
     */
    static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private AppStart() {
    }

    /** The update-server stand-in on loopback, serving version (null: the app's own); VersionChecker's setting points at it. */
    static HttpServer serveVersion(String version) throws Exception {
        // A null version serves the installed package's versionName.
        if (version == null) {
            Application app = RuntimeEnvironment.getApplication();
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        }
        HttpServer server = UpdateServer.start(0, version, "Version " + version + " is out.", "market://details?id=com.lormezo.app");
        // The URL uses the port the server reports after starting. A system property stays set for
        // the rest of the JVM unless overwritten.
        System.setProperty("lormezo.update.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/download/manager/android/version.json");
        return server;
    }

    static LoginActivity start(boolean granted) {
        return launch(granted, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
    }

    static ActivityController<LoginActivity> launch(boolean granted, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        linkAppDataFolder(app);
        if (granted) {
            // When granted is false no grant is made.
            shadowOf(app).grantPermissions(STORAGE);
        }
        ViewerMainService service = Robolectric.setupService(ViewerMainService.class);
        // The binder is registered before the activity is set up, so a bind made during its setup
        // finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ViewerMainService.class), service.onBind(null));
        // setup() carries the activity through create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** As on a device, <data directory>/data/<package> is the app's own data folder. */
    static void linkAppDataFolder(Context app) {
        File link = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        link.getParentFile().mkdirs();
        try {
            // createSymbolicLink fails if the path exists, so an old link is removed first,
            // letting launch run more than once.
            Files.deleteIfExists(link.toPath());
            Files.createSymbolicLink(link.toPath(), new File(app.getApplicationInfo().dataDir).toPath());
        } catch (IOException e) {
            // Turns the I/O failure into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds (the splash waits 2.5 s on its own thread). */
    static void waitUntil(BooleanSupplier done) {
        // The limit is 20 s. Each pass runs the main looper's queued work, then sleeps 20 ms so
        // other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        // performClick returns true only when a click listener ran. The idle afterwards runs the
        // work it posted.
        assertTrue(view.performClick());
        idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The texts of the shown TextViews under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree. Otherwise texts are gathered
        // depth-first, parent before children.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
