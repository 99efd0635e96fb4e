/*
 * Sends the user to the store listing of a companion package, named as this package name plus
 * "pro", after first copying the app's database file to external storage. openProPage tries the
 * market: URI and falls back to the web store page when no activity handles it. backupDatabase
 * builds the source path under the data directory and the target path in a backup folder under
 * external storage, creating that folder when it is missing.
 */
package com.lormezo.sdk.core.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ProHelper {
    public static void openProPage(Context context) {
        final String packageName = context.getPackageName();
        final String newPakageName = context.getPackageName() + "pro";
        // The backup runs synchronously on the caller's thread before the store opens. Its IO
        // failures are only printed, so navigation still happens.
        backupDatabase(packageName);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPakageName)));
        } catch (ActivityNotFoundException anfe) {
            // no store app installed, fall back to the web page
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + newPakageName)));
        }
    }

    public static void backupDatabase(String packageName) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // File collapses the doubled slashes, so package com.example gives the data directory
            // plus /data/com.example/databases/rippledb.
            String currentDBPath = "//data//" + packageName + "//databases//rippledb";
            String backupDBPath = "//Remote Ripple//backup//" + "rippledb";

            File newFolder = new File(sd, "//Remote Ripple//backup//");
            // If creating the folder fails, only an error is logged. Opening the target below then
            // throws an IOException, which the outer catch handles.
            if (!newFolder.exists() && !newFolder.mkdirs()) {
                Log.e("Remote Ripple", "Could not create a backup folder!");
            }

            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd, backupDBPath);
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(currentDB).getChannel();
                dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
            } finally {
                if (src != null) src.close();
                if (dst != null) dst.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
