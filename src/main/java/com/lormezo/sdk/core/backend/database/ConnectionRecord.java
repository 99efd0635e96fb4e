/*
 * Carries one saved connection between storage and session code: the target host and port, encoder
 * id, quality level, mode, credentials, saved cursor view and optional SSH tunnel settings. The
 * short constructor fills only what a new entry needs and leaves connectionId, encoder, copyRect,
 * description, password, cursorState and sshFingerprint at null, zero or false. The full
 * constructor is what ConnectionsDbAdapter.getConnection fills from a stored row.
 * ConnectionsDbAdapter reads the getters to build a row, and SessionThread reads them to choose
 * where and how to connect.
 */
package com.lormezo.sdk.core.backend.database;

import android.graphics.Bitmap;

import com.lormezo.sdk.core.backend.session.QualityLevel;

public class ConnectionRecord {

    private String host;

    private int port;

    /**
     * Id of an EncodingType; SessionThread falls back to TIGHT when EncodingType.fromId rejects it
     * with IllegalArgumentException.
     */
    private int encoder;

    private boolean copyRect;

    /**
     * Stored in the "bpp" column as its id; ConnectionsDbAdapter.toContentValues calls getId on
     * it, so it must not be null when a record is saved.
     */
    private QualityLevel quality;

    private Bitmap thumbnail = null;

    private String description;

    /**
     * Mode id; ConnectionsDbAdapter leaves 0 out of the description text and labels any other
     * value through AccessLabels.labelFor.
     */
    private int mode;

    private String name;

    private String password;

    /**
     * Null after the short constructor; it is written only through
     * ConnectionsDbAdapter.updateCursorState, never by save.
     */
    private CursorState cursorState;

    /**
     * When true, SessionThread connects to localhost on AppSettings.sshTunnelPort instead of host
     * and port, and save writes the four SSH columns.
     */
    private boolean sshEnabled;

    public String sshUsername;
    public String sshHost;
    private int sshPort;
    private String sshPassword;
    private String sshFingerprint;

    /**
     * Row _id as text; null after the short constructor, so saving such a record takes the insert
     * path of saveConnection whenever no row matches the looked-up id.
     */
    private String connectionId;


    public ConnectionRecord(
                            String host,
                            int port,
                            QualityLevel quality,
                            int mode,
                            String name,
                            String sshUsername,
                            String sshHost,
                            int sshPort,
                            String sshPassword,
                            boolean useSshTunneling) {
        this.host = host;
        this.port = port;
        this.quality = quality;
        this.mode = mode;
        this.name = name;
        this.sshUsername = sshUsername;

        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.sshPassword = sshPassword;
        this.sshEnabled = useSshTunneling;
    }

    //full connection instance constructor
    public ConnectionRecord(String connectionId,
                            String host,
                            int port,
                            int encoder,
                            boolean copyRect,
                            QualityLevel quality,
                            String description,
                            int mode,
                            String name,
                            String password,
                            CursorState cursorState,
                            boolean sshEnabled,
                            String sshUsername,
                            String sshHost,
                            int sshPort,
                            String sshPassword,
                            String sshFingerprint) {

        this.connectionId = connectionId;
        this.host = host;
        this.port = port;
        this.encoder = encoder;
        this.copyRect = copyRect;
        this.quality = quality;
        this.description = description;
        this.mode = mode;
        this.name = name;
        this.password = password;
        this.cursorState = cursorState;

        this.sshEnabled = sshEnabled;
        this.sshUsername = sshUsername;
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.sshPassword = sshPassword;
        this.sshFingerprint = sshFingerprint;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Encoder and the SSH flag are the only fields that can change after construction.
     */
    public void setEncoder(int encoder) {
        this.encoder = encoder;
    }

    public void setSshEnabled(boolean sshEnabled) {
        this.sshEnabled = sshEnabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getEncoder() {
        return encoder;
    }

    public boolean isCopyRect() {
        return copyRect;
    }

    public QualityLevel getQuality() {
        return quality;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public String getPassword() {
        return password;
    }

    public CursorState getCursorState() {
        return cursorState;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public String getSshHost() {
        return sshHost;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public boolean isSshEnabled() {
        return sshEnabled;
    }
}
