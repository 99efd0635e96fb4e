/*
 * Maps ConnectionRecord objects to and from rows of the SQLite "connections" table, keyed by _id,
 * and offers single-purpose updates for mode, encoding, quality, cursor state, SSH fingerprint and
 * name. open() must run before any other method, because it creates the helper and the writable
 * database that every query and update uses; close() closes that helper. Ids travel as strings and
 * are always passed as bound "_id = ?" arguments. Each write that sets the mode, including a full
 * save, also rebuilds the description column through buildDescription from the current host, port
 * and mode.
 */
package com.lormezo.sdk.core.backend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lormezo.sdk.core.backend.AccessLabels;
import com.lormezo.sdk.core.backend.session.QualityLevel;

public class ConnectionsDbAdapter {

        private final Context context;

        private SQLiteDatabase database;

        private RippleDatabaseHelper dbHelper;

        public ConnectionsDbAdapter(Context context) {
            this.context = context;
        }

        // Builds "host (port N, mode label)", listing only non-default port and mode
        private String buildDescription(String host, int port, int modeId) {
            StringBuilder descr = new StringBuilder();
            descr.append(host);
            // Example: ("pc", 5900, 0) gives "pc"; ("pc", 5901, 0) gives "pc (port 5901)"; ("pc",
            // 5900, 2) gives "pc (" + label + ")"; ("pc", 5901, 2) gives "pc (port 5901, " + label
            // + ")", the comma appearing only when both parts are present.
            if (port != 5900 || modeId != 0) {
                descr.append(" (");
                if (port != 5900) {
                    descr.append("port ").append(port);
                }
                if (modeId != 0) {
                    if (port != 5900) {
                        descr.append(", ");
                    }
                    descr.append(AccessLabels.labelFor(modeId));
                }
                descr.append(")");
            }

            return descr.toString();
        }

        /**
         * Builds the column values for a full save; copy_rect and the cursor columns are not
         * included, so they keep whatever updateEncoding and updateCursorState last wrote.
         */
        private ContentValues toContentValues(ConnectionRecord cm) {
            ContentValues values = new ContentValues();

            values.put("name", cm.getName());
            values.put("host", cm.getHost());
            // Port goes in as text, which is why queryPort and getConnection read it back with
            // Integer.parseInt.
            values.put("port", "" + cm.getPort());
            values.put("password", cm.getPassword());
            values.put("encoder", cm.getEncoder());
            values.put("bpp", cm.getQuality().getId());
            values.put("mode", cm.getMode());
            values.put("ssh_usage", cm.isSshEnabled() ? 1 : 0);
            values.put("description", buildDescription(cm.getHost(), cm.getPort(), cm.getMode()));

            // SSH columns are written only while SSH is enabled, so updating a row with SSH turned
            // off leaves its earlier SSH host, port, username and password in place.
            if (cm.isSshEnabled()) {
                values.put("ssh_host", cm.getSshHost());
                values.put("ssh_port", cm.getSshPort());
                values.put("ssh_username", cm.getSshUsername());
                values.put("ssh_password", cm.getSshPassword());
            }


            return values;
        }

        private boolean exists(String connectionId) {
            boolean exists;
            String[] columns = {
                    "host"
            };

            Cursor cursor = database.query("connections", columns, "_id = ?", new String[]{String.valueOf(connectionId)}, null, null, null, null);

            // True when the query returned at least one row; the host column is requested only
            // because query needs some column list.
            exists = cursor.moveToFirst();
            cursor.close();

            return exists;
        }

        private String queryHost(String connectionId) {
            String host;
            String[] columns = {
                    "host"
            };

            Cursor cursor = database.query("connections", columns, "_id = ?", new String[]{String.valueOf(connectionId)}, null, null, null, null);
            // The result of moveToFirst is not checked, so the caller must pass an id whose row
            // exists; on an empty cursor getString throws.
            cursor.moveToFirst();

            host = cursor.getString(cursor.getColumnIndex("host"));

            cursor.close();

            return host;
        }

        private int queryPort(String connectionId) {
            int port;

            String[] columns = {
                    "port"
            };

            Cursor cursor = database.query("connections", columns, "_id = ?", new String[]{String.valueOf(connectionId)}, null, null, null, null);
            cursor.moveToFirst();

            // Same precondition as queryHost: the row must exist and its port text must parse as
            // an int.
            port = Integer.parseInt(cursor.getString(cursor.getColumnIndex("port")));

            cursor.close();

            return port;
        }

        /**
         * Returns this so construction and opening can be chained in one expression.
         */
        public ConnectionsDbAdapter open() {
            dbHelper = new RippleDatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            return this;
        }

        public String save(ConnectionRecord connectionRecord) {
            return saveConnection(connectionRecord.getConnectionId(), connectionRecord);
        }

        public String saveConnection(String connectionId, ConnectionRecord connectionRecord) {
            boolean connectionExists;
            String resultId = connectionId;

            // The existence check runs before the write to pick between update and insert.
            connectionExists = exists(connectionId);

            ContentValues values = toContentValues(connectionRecord);

            try {
                if (connectionExists) {
                    database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
                } else {
                    // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that
                    // value is then returned as "-1".
                    long newId = database.insert("connections", null, values);
                    resultId = "" + newId;
                }
            } catch (Exception ex) {
                // On an exception the message is only logged and the id passed in is returned
                // unchanged.
                Log.e("ConnectionsDBAdapter", "Could update connection with host/port! Check updateConnection(...) method!");
            }
            return resultId;
        }

        public void delete(String connectionId) {
            database.delete("connections", "_id=?", new String[]{String.valueOf(connectionId)});
        }

        public void updateMode(String connectionId, int modeId) {
            ContentValues values = new ContentValues();
            values.put("mode", modeId);
            // Host and port are read from the stored row to rebuild the description, so the row
            // must already exist or queryHost throws.
            values.put("description", buildDescription(queryHost(connectionId), queryPort(connectionId), modeId));
            database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
        }

        public void updateEncoding(String connectionId, int encoder, boolean copyRect, int bpp) {
            ContentValues values = new ContentValues();
            values.put("encoder", encoder);
            values.put("copy_rect", (copyRect) ? 1 : 0);
            // bpp is written as a raw int into the same column updateQuality uses; getConnection
            // and queryQuality map any id that no QualityLevel has to AUTO_QUALITY.
            values.put("bpp", bpp);
            database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
        }

        public void updateQuality(String connectionId, QualityLevel qualityLevel) {
            ContentValues values = new ContentValues();
            values.put("bpp", qualityLevel.getId());
            database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
        }

        public void updateCursorState(String connectionId, CursorState cursorState) {
            ContentValues values = new ContentValues();
            values.put("cursor_position_x", cursorState.getCursorX());
            values.put("cursor_position_y", cursorState.getCursorY());
            // Writes matrix_0 to matrix_8, so the cursor state's matrix must hold at least nine
            // values or indexing throws.
            for (int i = 0; i < 9; i++) {
                values.put(String.format("matrix_%d", i), cursorState.getMatrix()[i]);
            }
            values.put("resolution_width", cursorState.getResolutionWidth());
            values.put("resolution_height", cursorState.getResolutionHeight());
            database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
        }

        public void updateSshFingerprint(String connectionId, String fingerPrint) {
            ContentValues values = new ContentValues();
            values.put("ssh_fingerprint", fingerPrint);
            database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
        }

        public String getSshFingerprint(String connectionId) {
            String fingerPrint = null;
            String[] columns = {
                    "host",
                    "ssh_fingerprint"
            };

            final SQLiteCursor cursor = (SQLiteCursor) database.query("connections", columns, "_id = ?", new String[]{String.valueOf(connectionId)}, null, null, null, null);
            // Null is returned both when no row has this id and when the row's fingerprint column
            // holds null.
            boolean read = cursor.moveToFirst();

            if (read) {
                fingerPrint = cursor.getString(cursor.getColumnIndex("ssh_fingerprint"));
            }
            cursor.close();
            return fingerPrint;

        }

        public void close() {
            // dbHelper is set only by open(), so close() needs a prior open().
            dbHelper.close();
        }

        public void renameConnection(String connectionId, String name) {
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                // Any exception is caught and dropped, so a failed rename leaves the old name with
                // no signal to the caller.
                database.update("connections", values, "_id = ?", new String[]{String.valueOf(connectionId)});
            } catch (Exception ex) {
            }
        }

        public ConnectionRecord getConnection(String connectionId) {
            ConnectionRecord connectionRecord = null;
            String[] columns = {
                    "_id",
                    "host",
                    "port",
                    "encoder",
                    "copy_rect",
                    "cursor_position_x",
                    "cursor_position_y",
                    "matrix_0",
                    "matrix_1",
                    "matrix_2",
                    "matrix_3",
                    "matrix_4",
                    "matrix_5",
                    "matrix_6",
                    "matrix_7",
                    "matrix_8",
                    "resolution_width",
                    "resolution_height",
                    "bpp",
                    "description",
                    "mode",
                    "name",
                    "password",
                    "ssh_usage",
                    "ssh_username",
                    "ssh_host",
                    "ssh_port",
                    "ssh_password",
                    "ssh_fingerprint"
            };

            final SQLiteCursor cursor = (SQLiteCursor) database.query("connections", columns, "_id = ?", new String[]{String.valueOf(connectionId)}, null, null, null, null);

            // Returns null when no row has this id; otherwise the nine matrix columns and the
            // cursor columns are read into a CursorState first.
            if (cursor.moveToFirst()) {
                float[] matrix = new float[9];
                for (int i = 0; i < 9; i++) {
                    matrix[i] = cursor.getFloat(cursor.getColumnIndex(String.format("matrix_%d", i)));
                }
                CursorState cursorState = new CursorState(
                        cursor.getFloat(cursor.getColumnIndex("cursor_position_x")),
                        cursor.getFloat(cursor.getColumnIndex("cursor_position_y")),
                        matrix,
                        cursor.getInt(cursor.getColumnIndex("resolution_width")),
                        cursor.getInt(cursor.getColumnIndex("resolution_height"))
                );
                // copy_rect counts as true for any nonzero value, but ssh_usage only for exactly
                // 1, matching the 1 or 0 that toContentValues writes.
                connectionRecord = new ConnectionRecord(
                        connectionId,
                        cursor.getString(cursor.getColumnIndex("host")),
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex("port"))),
                        cursor.getInt(cursor.getColumnIndex("encoder")),
                        cursor.getInt(cursor.getColumnIndex("copy_rect")) != 0,
                        QualityLevel.fromId(cursor.getInt(cursor.getColumnIndex("bpp"))),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getInt(cursor.getColumnIndex("mode")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("password")),
                        cursorState,

                        cursor.getInt(cursor.getColumnIndex("ssh_usage")) == 1,
                        cursor.getString(cursor.getColumnIndex("ssh_username")),
                        cursor.getString(cursor.getColumnIndex("ssh_host")),
                        cursor.getInt(cursor.getColumnIndex("ssh_port")),
                        cursor.getString(cursor.getColumnIndex("ssh_password")),
                        cursor.getString(cursor.getColumnIndex("ssh_fingerprint"))
                );
            }
            cursor.close();

            return connectionRecord;
        }

        public void deleteAll() {
            // Removes every row in the table, since a null where-clause matches all rows.
            database.delete("connections", null, null);
        }

        public QualityLevel queryQuality(String connectionId) {
            // AUTO_QUALITY's id is the result when no row matches; index 0 is used because bpp is
            // the only requested column.
            int bpp = QualityLevel.AUTO_QUALITY.getId();

            SQLiteCursor cursor = (SQLiteCursor) database.query(
                    "connections",
                    new String[]{"bpp"},
                    "_id = ?",
                    new String[]{String.valueOf(connectionId)},
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                bpp = cursor.getInt(0);
            }

            cursor.close();
            return QualityLevel.fromId(bpp);
        }
}
