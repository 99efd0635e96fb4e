/*
 * Holds a Bitmap together with a width and height that the caller passes in. The sizes are stored
 * as given rather than read from the bitmap, and the class has no setters.
 */
package com.lormezo.sdk.core.ui.views;

import android.graphics.Bitmap;

public class BitmapInfo {
    private Bitmap bitmap;
    private int width;
    private int height;

    public BitmapInfo(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
