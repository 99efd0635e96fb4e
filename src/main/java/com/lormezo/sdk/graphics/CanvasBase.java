package com.lormezo.sdk.graphics;

import com.lormezo.sdk.cursor.BaseCursor;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;

/**
 * The picture of the remote framebuffer that the decoders draw into. Colours passed as int are
 * opaque ARGB.
 */
public abstract class CanvasBase {

    protected int width;
    protected int height;
    protected PixelFormat pixelFormat;
    protected BaseCursor cursor;

    protected abstract void setup(int w, int h, PixelFormat pixelFormat);

    /**
     * Draws ZRLE CPIXELs (pixelFormat.argbSize bytes each) from offset; returns the bytes read.
     */
    public abstract int drawArgb(byte[] image, int offset, int xpos, int ypos, int width, int height);

    /**
     * Draws PIXELs (pixelFormat.pixelSize bytes each) from offset; returns the bytes read.
     */
    public abstract int drawPixelsAt(byte[] image, int offset, int xpos, int ypos, int width, int height);

    /**
     * Draws Tight TPIXELs (pixelFormat.rawSize bytes each) from the start of raw.
     */
    public abstract void drawRaw(byte[] raw, int xpos, int ypos, int width, int height);

    /**
     * Draws one row of channel values (red, green, blue, each up to its maximum), skipping the
     * first three entries.
     */
    public abstract void drawRgb(byte[] image, int xpos, int ypos, int length);

    /**
     * Draws palette indexes: bits is the palette size, and a palette of 2 packs one bit per pixel
     * with rows padded to whole bytes, else one byte per pixel.
     */
    public abstract void drawIndexed(byte[] indexed, DrawRect drawRect, int[] palette, int bits);

    public abstract void drawIntPixels(int[] image, int xpos, int ypos, int width, int height);

    /**
     * Draws a compressed image (JPEG) of length bytes from offset.
     */
    public abstract void drawEncoded(byte[] img, int offset, int length, DrawRect drawRect);

    public abstract void fillRect(int pixel, int xpos, int ypos, int width, int height);

    public abstract void fillRegion(int pixel, DrawRect drawRect);

    public abstract void copyRect(int srcXPos, int srcYPos, DrawRect drawRect);

    public void setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public BaseCursor getCursor() {
        return cursor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Reads one ZRLE CPIXEL at pos.
     */
    public int readArgbPixel(byte[] image, int pos) {
        return pixelFormat.argbSize == 3 && pixelFormat.pixelSize == 4
                ? pixelFormat.readCompactPixel(image, pos) : pixelFormat.readPixel(image, pos);
    }

    /**
     * Reads one Tight TPIXEL at pos: red, green, blue when it is three bytes long.
     */
    public int readRawPixel(byte[] raw, int pos) {
        return pixelFormat.rawSize == 3 && pixelFormat.pixelSize == 4
                ? 0xff000000 | (raw[pos] & 0xff) << 16 | (raw[pos + 1] & 0xff) << 8 | (raw[pos + 2] & 0xff)
                : pixelFormat.readPixel(raw, pos);
    }
}
