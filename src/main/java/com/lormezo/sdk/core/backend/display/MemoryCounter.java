package com.lormezo.sdk.core.backend.display;

/**
 * Bytes held by the frame bitmaps that BitmapPool has created and not yet recycled.
 */
public class MemoryCounter {
	private static long bytes = 0;

	public static synchronized void increase(int size) {
		bytes += size;
	}

	public static synchronized void decrease(int size) {
		bytes -= size;
	}
}
