package com.lib.core.log;

import android.util.Log;

/**
 * A named logger of the core library, writing to the Android log under the name of its class.
 */
public class Logger {
	private final String name;

	private Logger(String name) {
		this.name=name;
	}

	public static Logger getLogger(Class c) {
		return new Logger(c.getSimpleName());
	}

	public void log(int level,String message) {
		Log.w(name,"["+level+"] "+message);
	}
}
