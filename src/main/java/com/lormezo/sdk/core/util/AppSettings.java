/*
 * Holds process-wide settings and the current connection's details in static fields that the
 * screens and dialogs read and write directly. The class is abstract and declares no instance
 * state.
 */
package com.lormezo.sdk.core.util;

import com.lormezo.sdk.core.backend.session.QualityLevel;

public abstract class AppSettings {

    public static boolean fullScreen = false;
    public static boolean debugMode = false;
    public static boolean autoScroll = false;
    public static boolean cursorVisible = false;
    public static boolean lockOrientation = false;
    public static boolean keepAwake = false;
    /**
     * Has no initializer, so it starts false like any boolean field.
     */
    public static boolean proUnlocked;
    public static boolean proTrialActive = false;
    public static boolean proStickerShown = false;
    public static QualityLevel qualityMode = QualityLevel.AUTO_QUALITY;
    public static int screenDensityDpi;

    public static int targetGroup;
    public static String premiumPrice;

    public static double premiumPriceDefault = 3.99;

    public static String connectionName;
    public static int vncPort;
    public static String password;
    public static String hostAddress;
    public static int viewMode;
    public static int sshTunnelPort = -1;

    public static String sshHost;
    public static String currentScreen;

    public static boolean copyPasteAskedRecently = false;

    public static boolean showHelp = false;

    public static boolean reconnecting = false;

    public static boolean demoModeActive = false;
    public static boolean demoDeclined = false;
    public static boolean desktopReady = false;

    public static String connectionId;
    public static long lastConnectTime = 0;

    static {
        // Runs once at class load, so the connection fields have their defaults before first use.
        resetConnectionFields();
    }

    /**
     * Resets the connection fields to their defaults.
     */
    public static void resetConnectionFields() {
        // Resets name, host, port, view mode and password only; connectionId, sshHost and
        // sshTunnelPort keep their values. The port default, 5900, is the standard VNC port.
        connectionName = "";
        hostAddress = "";
        vncPort = 5900;
        viewMode = 0;
        password = null;
    }
}
