/*
 * Maps an access mode number to a display label: mode 2 gives "View only", and every other value
 * gives "Basic".
 */
package com.lormezo.sdk.core.backend;

public class AccessLabels {
    public static String labelFor(int mode) {
        String accessLabel;
        switch (mode) {
            case 2:
                accessLabel = "View only";
                break;
            default:
                accessLabel = "Basic";
                break;
        }

        return accessLabel;
    }
}
