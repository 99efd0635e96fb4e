/*
 * Checks that starting the connection list copies the connections database, byte for byte, to a
 * fixed path on external storage. SaleScreenTest uses the same path helper to check the backup
 * made when buying.
 */
package com.lormezo.manager;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.os.Environment;

import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.QualityLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

    /**
     * The path is built under the external storage directory Robolectric reports, so this test and
     * SaleScreenTest check the same file.
     */
    static File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "Remote Ripple/backup/rippledb");
    }

    @Test
    public void theListBacksTheConnectionDatabaseUpToExternalStorageOnResume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.linkAppDataFolder(app);
        ConnectionsDbAdapter db = new ConnectionsDbAdapter(app).open();
        // One saved record gives the database file content to compare, and the adapter is closed
        // before the app starts.
        db.save(new ConnectionRecord("127.0.0.1", 5901, QualityLevel.AUTO_QUALITY, 0, "pc", "", "", 0, "", false));
        db.close();

        AppStart.start(true);

        // The comparison reads the database by its name, rippledb, which is also the last part of
        // the backup path.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("rippledb").toPath()), Files.readAllBytes(backupFile().toPath()));
    }
}
