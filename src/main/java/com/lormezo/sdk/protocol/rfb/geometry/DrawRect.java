package com.lormezo.sdk.protocol.rfb.geometry;

/**
 * A rectangle of the remote framebuffer, in framebuffer pixels.
 */
public class DrawRect {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public DrawRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
