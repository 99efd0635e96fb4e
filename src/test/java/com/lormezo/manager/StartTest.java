/*
 * Checks what LoginActivity's splash and start-up checks lead to: the version label, the update
 * offer when the served version is newer, a start left during the splash, the store page on
 * confirming, a refused storage permission and a missing network. Each test starts an update
 * server through AppStart.serveVersion with the version to offer, or null, and the after hook
 * stops it. Dialogs appear asynchronously, so awaitDialog polls until the latest dialog has the
 * expected button.
 */
package com.lormezo.manager;

import static com.lormezo.sdk.core.DesktopStart.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lormezo.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private HttpServer updateServer;

    @After
    public void stopUpdateServer() {
        updateServer.stop(0);
    }

    /**
     * Matching on a button id tells one-button dialogs from two-button ones, so an earlier dialog
     * of another kind does not end the wait.
     */
    private static Dialog awaitDialog(int buttonId) {
        AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(buttonId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void splashShowsVersionOffersTheNewerOneAndCancelGoesOnToTheMainScreen() throws Exception {
        updateServer = AppStart.serveVersion("99.0");
        LoginActivity activity = AppStart.start(true);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The label is "Ver " followed by the package's versionName.
        assertEquals("Ver " + version, ((TextView) activity.findViewById(R.id.splash_version_text)).getText().toString());

        Dialog update = awaitDialog(R.id.cancel_twobutton);
        assertEquals("Version 99.0 is out.", text(update, R.id.comment));
        tap(update.findViewById(R.id.cancel_twobutton));
        AppStart.waitUntil(() -> activity.findViewById(R.id.main_root) != null);
        // Cancelling the update goes on to the main screen, which shows zero devices for the empty
        // database.
        assertEquals("0", ((TextView) activity.findViewById(R.id.remote_device_count)).getText().toString());
    }

    @Test
    public void aStartLeftDuringTheSplashEndsQuietlyAndTheNextStartOffersTheUpdate() throws Exception {
        updateServer = AppStart.serveVersion("99.0");
        // The first start is taken through pause, stop and destroy before the splash ends. The
        // single shown dialog after the second start proves the first start left none behind.
        AppStart.launch(true, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).pause().stop().destroy();
        AppStart.start(true);
        awaitDialog(R.id.cancel_twobutton);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void confirmingTheUpdateOpensTheStorePage() throws Exception {
        updateServer = AppStart.serveVersion("99.0");
        LoginActivity activity = AppStart.start(true);
        tap(awaitDialog(R.id.ok_twobutton).findViewById(R.id.ok_twobutton));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Confirming opens the store page for this package and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionShowsTheToastAndCloses() throws Exception {
        updateServer = AppStart.serveVersion(null);
        // start(false) leaves the storage permission ungranted, so the activity asks for it.
        LoginActivity activity = AppStart.start(false);
        AppStart.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertArrayEquals(AppStart.STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Answers request code 1 with both results denied.
        activity.onRequestPermissionsResult(1, AppStart.STORAGE,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.request_permissions_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutANetworkTheNetworkDialogCloses() throws Exception {
        updateServer = AppStart.serveVersion(null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info set, the start-up is expected to show the
        // network-unavailable dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity activity = AppStart.start(true);

        Dialog network = awaitDialog(R.id.ok_onebutton);
        assertEquals(activity.getString(R.string.dialog_network_unavailable), text(network, R.id.comment));
        tap(network.findViewById(R.id.ok_onebutton));
        assertTrue(activity.isFinishing());
    }
}
