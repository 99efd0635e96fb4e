package com.lormezo.sdk.core.util;

/**
 * Converts between screen coordinates and remote desktop pixels through the values of the view's
 * image matrix (Android's layout: 0 and 4 are the scales, 2 and 5 the translations).
 */
public class CoordinateUtils {

    /**
     * Remote x of the screen x.
     */
    public static short screenToRemoteX(float[] matrixValues, float screenX) {
        return (short) ((screenX - matrixValues[2]) / matrixValues[0]);
    }

    /**
     * Remote y of the screen y.
     */
    public static short screenToRemoteY(float[] matrixValues, float screenY) {
        return (short) ((screenY - matrixValues[5]) / matrixValues[4]);
    }

    /**
     * Screen x of the remote x.
     */
    public static float remoteToScreenX(float[] matrixValues, float remoteX) {
        return remoteX * matrixValues[0] + matrixValues[2];
    }

    /**
     * Screen y of the remote y.
     */
    public static float remoteToScreenY(float[] matrixValues, float remoteY) {
        return remoteY * matrixValues[4] + matrixValues[5];
    }

    /**
     * Rounds to the nearest whole pixel.
     */
    public static int roundToPixel(float value) {
        return Math.round(value);
    }
}
