package com.lormezo.sdk.core.backend.display;

import android.graphics.Bitmap;

/**
 * Creates and recycles frame bitmaps, keeping the tracked bitmap memory
 * up to date.
 */
public class BitmapPool {

	public static Bitmap createBitmap(int width, int height) {
		Bitmap entry = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); // RGB_565 takes half the memory of ARGB_8888.
		
		// Counts the bytes actually held, rowBytes times height. For example, 100x50 in RGB_565 is
		// about 200 x 50 = 10,000 bytes.
		MemoryCounter.increase(entry.getRowBytes() * entry.getHeight());
		
		return entry;
	}
		
	public static void recycleBitmap(Bitmap bitmap) {
		// Subtracts the same amount that createBitmap added, keeping the counter balanced.
		MemoryCounter.decrease(bitmap.getRowBytes() * bitmap.getHeight());
		
		bitmap.recycle();
	}

}
