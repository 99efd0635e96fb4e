package com.lormezo.sdk.cursor;

/**
 * The remote pointer: its position in framebuffer pixels and the shape the server sent with the
 * cursor pseudo-encoding (ARGB pixels, transparent outside the shape, and the hotspot).
 */
public abstract class BaseCursor {

    protected int cursorX;
    protected int cursorY;
    protected int offsetX;
    protected int offsetY;
    public int cursorWidth;
    public int cursorHeight;
    private int[] cursorPixels;

    public BaseCursor(int x, int y, int hotspotX, int hotspotY) {
        cursorX = x;
        cursorY = y;
        offsetX = hotspotX;
        offsetY = hotspotY;
    }

    public void setPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Takes a new shape: width*height ARGB pixels and the hotspot within them.
     */
    public synchronized void setShape(int[] pixels, int hotspotX, int hotspotY, int width, int height) {
        cursorPixels = pixels;
        offsetX = hotspotX;
        offsetY = hotspotY;
        cursorWidth = width;
        cursorHeight = height;
        updateCursorData(pixels, hotspotX, hotspotY, width, height);
    }

    /**
     * Told each new shape: its pixels, hotspot and size.
     */
    protected abstract void updateCursorData(int[] pixels, int hotspotX, int hotspotY, int width, int height);

    public synchronized int[] getCursorPixels() {
        return cursorPixels;
    }

    public int getHotspotX() {
        return offsetX;
    }

    public int getHotspotY() {
        return offsetY;
    }

    /**
     * The pointer was moved to (x, y) in framebuffer pixels.
     */
    public void updatePointer(int x, int y) {
        setPosition(x, y);
    }

    /**
     * The pointer was moved to (x, y) in framebuffer pixels with a button held.
     */
    public void dragPointer(int x, int y) {
        setPosition(x, y);
    }

    /**
     * The view over the framebuffer moved or zoomed: the pointer is placed again where it is.
     */
    public void onViewportChanged() {
        setPosition(cursorX, cursorY);
    }

    public void onScrolled() {
        onViewportChanged();
    }
}
