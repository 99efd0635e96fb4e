package com.lormezo.sdk.protocol.rfb;

/**
 * An RFB pixel format (ServerInit, SetPixelFormat) and the sizes the encodings derive from it:
 * pixelSize for a PIXEL, argbSize for a ZRLE CPIXEL and rawSize for a Tight TPIXEL. redMask,
 * greenMask and blueMask are the channel maxima.
 */
public class PixelFormat {

    public final int bitsPerPixel;
    public final int depth;
    public final boolean bigEndian;
    public final boolean trueColour;
    public final int redMask;
    public final int greenMask;
    public final int blueMask;
    public final int redShift;
    public final int greenShift;
    public final int blueShift;

    public final int pixelSize;
    public final int argbSize;
    public final int rawSize;

    public PixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
                       int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
        this.bitsPerPixel = bitsPerPixel;
        this.depth = depth;
        this.bigEndian = bigEndian;
        this.trueColour = trueColour;
        this.redMask = redMax;
        this.greenMask = greenMax;
        this.blueMask = blueMax;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;

        pixelSize = bitsPerPixel / 8;
        int used = (redMax << redShift) | (greenMax << greenShift) | (blueMax << blueShift);
        boolean threeBytes = trueColour && bitsPerPixel == 32 && depth <= 24
                && ((used & 0xff000000) == 0 || (used & 0xff) == 0);
        argbSize = threeBytes ? 3 : pixelSize;
        rawSize = trueColour && bitsPerPixel == 32 && depth == 24
                && redMax == 255 && greenMax == 255 && blueMax == 255 ? 3 : pixelSize;
    }

    /**
     * The format the client asks for at a colour depth: 24 gives 32 bits per pixel with 8 bits a
     * channel, 16 gives RGB 5-6-5 and 6 gives one byte with 2 bits a channel.
     */
    public static PixelFormat forColorDepth(int colorDepth) {
        switch (colorDepth) {
            case 6:
                return new PixelFormat(8, 6, false, true, 3, 3, 3, 4, 2, 0);
            case 16:
                return new PixelFormat(16, 16, false, true, 31, 63, 31, 11, 5, 0);
            default:
                return new PixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0);
        }
    }

    /**
     * Reads the 16 bytes of a PIXEL_FORMAT.
     */
    public static PixelFormat fromBytes(byte[] b) {
        return new PixelFormat(b[0] & 0xff, b[1] & 0xff, b[2] != 0, b[3] != 0,
                (b[4] & 0xff) << 8 | (b[5] & 0xff), (b[6] & 0xff) << 8 | (b[7] & 0xff),
                (b[8] & 0xff) << 8 | (b[9] & 0xff), b[10] & 0xff, b[11] & 0xff, b[12] & 0xff);
    }

    /**
     * The 16 bytes of a PIXEL_FORMAT, padding included.
     */
    public byte[] toBytes() {
        return new byte[] {(byte) bitsPerPixel, (byte) depth, (byte) (bigEndian ? 1 : 0), (byte) (trueColour ? 1 : 0),
                (byte) (redMask >> 8), (byte) redMask, (byte) (greenMask >> 8), (byte) greenMask,
                (byte) (blueMask >> 8), (byte) blueMask, (byte) redShift, (byte) greenShift, (byte) blueShift, 0, 0, 0};
    }

    /**
     * Reads one PIXEL at pos and returns it as an opaque ARGB colour.
     */
    public int readPixel(byte[] b, int pos) {
        int value;
        switch (pixelSize) {
            case 1:
                value = b[pos] & 0xff;
                break;
            case 2:
                value = bigEndian ? (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff)
                        : (b[pos + 1] & 0xff) << 8 | (b[pos] & 0xff);
                break;
            default:
                value = bigEndian ? (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff)
                        : (b[pos + 3] & 0xff) << 24 | (b[pos + 2] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos] & 0xff);
                break;
        }
        return toArgb(value);
    }

    /**
     * Reads a three-byte CPIXEL: the pixel's bytes in its byte order without the unused one.
     */
    public int readCompactPixel(byte[] b, int pos) {
        int used = (redMask << redShift) | (greenMask << greenShift) | (blueMask << blueShift);
        int value = bigEndian ? (b[pos] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff)
                : (b[pos + 2] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos] & 0xff);
        return toArgb((used & 0xff) == 0 ? value << 8 : value);
    }

    /**
     * Turns a pixel value into an opaque ARGB colour, each channel scaled to 0..255.
     */
    public int toArgb(int value) {
        int r = (value >>> redShift & redMask) * 255 / redMask;
        int g = (value >>> greenShift & greenMask) * 255 / greenMask;
        int b = (value >>> blueShift & blueMask) * 255 / blueMask;
        return 0xff000000 | r << 16 | g << 8 | b;
    }
}
