/*
 * Forwards a tag and message to Android's verbose log level.
 */
package com.lormezo.manager.debug;

import android.util.Log;

public class Logger {

    public static void verbose(String tag, String message){

        Log.v(tag, message);
    }
}
