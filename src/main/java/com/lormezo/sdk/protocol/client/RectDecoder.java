/*
 * Turns the encoded rectangles of a FramebufferUpdate into canvas drawing calls. Each rectangle's
 * payload is read straight from the shared RfbReader, so the stream is left exactly at the next
 * rectangle header. The session calls one method per rectangle with the current pixel format. Each
 * method consumes exactly the bytes its encoding defines, or throws FatalException when the data
 * contradicts itself. The Zlib, ZRLE and four Tight Inflaters live for the whole session because
 * the server compresses each as one continuous stream across rectangles, so rectangles must be
 * decoded in arrival order and none may be skipped.
 */
package com.lormezo.sdk.protocol.client;

import com.lormezo.sdk.exceptions.FatalException;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes the rectangles of a FramebufferUpdate into a canvas: Raw, CopyRect, Hextile, Zlib,
 * ZRLE and Tight. The zlib streams last as long as the session.
 */
class RectDecoder {

    /**
     * The same reader the session uses for message headers, so rectangles and headers are read
     * from one position in the stream.
     */
    private final RfbReader in;
    /**
     * Resetting or recreating one of these mid-session would break the next rectangle, whose
     * compressed bytes continue the dictionary built by the earlier ones.
     */
    private final Inflater zlibStream = new Inflater();
    private final Inflater zrleStream = new Inflater();
    /**
     * The control byte of each Tight rectangle picks one of these four and may ask for any of them
     * to be reset.
     */
    private final Inflater[] tightStreams = {new Inflater(), new Inflater(), new Inflater(), new Inflater()};
    /**
     * Hextile background and foreground carry over from tile to tile, and across rectangles, until
     * a tile sends a new one; a raw tile leaves them unchanged.
     */
    private int hextileBackground;
    private int hextileForeground;

    RectDecoder(RfbReader in) {
        this.in = in;
    }

    void raw(CanvasBase canvas, PixelFormat pf, DrawRect r) throws IOException {
        // Raw is width × height PIXELs in row order with no header; for example, 100×20 at 4 bytes
        // a pixel reads 8000 bytes.
        canvas.drawPixelsAt(in.bytes(r.width * r.height * pf.pixelSize), 0, r.x, r.y, r.width, r.height);
    }

    void copyRect(CanvasBase canvas, DrawRect r) throws IOException {
        // The payload is only the source's top-left corner; the canvas copies from there to r.
        int srcX = in.u16();
        int srcY = in.u16();
        canvas.copyRect(srcX, srcY, r);
    }

    void zlib(CanvasBase canvas, PixelFormat pf, DrawRect r) throws IOException, FatalException {
        // A 4-byte length, then that many compressed bytes, which must inflate to exactly width ×
        // height PIXELs; a shortfall becomes FatalException.
        byte[] data = inflate(zlibStream, in.bytes(in.s32()), r.width * r.height * pf.pixelSize);
        canvas.drawPixelsAt(data, 0, r.x, r.y, r.width, r.height);
    }

    void hextile(CanvasBase canvas, PixelFormat pf, DrawRect r) throws IOException, FatalException {
        int ps = pf.pixelSize;
        // Tiles are 16×16 in row order, and the last column and row are narrower: a 40-wide
        // rectangle gives tiles 16, 16 and 8 wide.
        for (int ty = r.y; ty < r.y + r.height; ty += 16) {
            int th = Math.min(16, r.y + r.height - ty);
            for (int tx = r.x; tx < r.x + r.width; tx += 16) {
                int tw = Math.min(16, r.x + r.width - tx);
                // Bits of the tile mask: 1 raw, 2 new background, 4 new foreground, 8
                // subrectangles follow, 16 each subrectangle has its own colour.
                int mask = in.u8();
                // A raw tile ignores the other bits and skips the background fill.
                if ((mask & 1) != 0) {
                    canvas.drawPixelsAt(in.bytes(tw * th * ps), 0, tx, ty, tw, th);
                    continue;
                }
                if ((mask & 2) != 0) {
                    hextileBackground = pf.readPixel(in.bytes(ps), 0);
                }
                if ((mask & 4) != 0) {
                    hextileForeground = pf.readPixel(in.bytes(ps), 0);
                }
                int[] tile = new int[tw * th];
                Arrays.fill(tile, hextileBackground);
                if ((mask & 8) != 0) {
                    int count = in.u8();
                    boolean coloured = (mask & 16) != 0;
                    // Each subrectangle is two bytes, preceded by a PIXEL when coloured, so the
                    // whole list is read in one call; a count of 0 reads nothing.
                    byte[] sub = in.bytes(count * (coloured ? ps + 2 : 2));
                    for (int i = 0, p = 0; i < count; i++) {
                        int colour = hextileForeground;
                        if (coloured) {
                            colour = pf.readPixel(sub, p);
                            p += ps;
                        }
                        // The first byte holds x and y in its nibbles, the second width - 1 and
                        // height - 1: 0x23, 0x41 sits at (2,3) and is 5 wide and 2 high.
                        int sx = (sub[p] & 0xff) >> 4, sy = sub[p] & 0x0f;
                        int sw = ((sub[p + 1] & 0xff) >> 4) + 1, sh = (sub[p + 1] & 0x0f) + 1;
                        p += 2;
                        // Without this check the fill could spill into the next row of the tile or
                        // past its end.
                        if (sx + sw > tw || sy + sh > th) {
                            throw new FatalException("Hextile subrectangle outside its tile");
                        }
                        for (int y = sy; y < sy + sh; y++) {
                            Arrays.fill(tile, y * tw + sx, y * tw + sx + sw, colour);
                        }
                    }
                }
                canvas.drawIntPixels(tile, tx, ty, tw, th);
            }
        }
    }

    void zrle(CanvasBase canvas, PixelFormat pf, DrawRect r) throws IOException, FatalException {
        // ZRLE's length says nothing about the decoded size, so all available output is taken
        // (size -1) and walked with p.
        byte[] d = inflate(zrleStream, in.bytes(in.s32()), -1);
        // ZRLE colours are CPIXELs, which can be a byte shorter than PIXELs; the canvas reads them
        // at this size.
        int cs = pf.argbSize;
        int p = 0;
        try {
            // Tiles are 64×64 in row order, with edge tiles trimmed as in Hextile.
            for (int ty = r.y; ty < r.y + r.height; ty += 64) {
                int th = Math.min(64, r.y + r.height - ty);
                for (int tx = r.x; tx < r.x + r.width; tx += 64) {
                    int tw = Math.min(64, r.x + r.width - tx);
                    // Subencoding 0 is raw CPIXELs, 1 one colour, 2 to 16 a packed palette of that
                    // size, 128 plain run-length, and 130 to 255 run-length over a palette of type
                    // - 128 colours.
                    int type = d[p++] & 0xff;
                    if (type == 0) {
                        p += canvas.drawArgb(d, p, tx, ty, tw, th);
                        continue;
                    }
                    if (type == 1) {
                        canvas.fillRect(canvas.readArgbPixel(d, p), tx, ty, tw, th);
                        p += cs;
                        continue;
                    }
                    // These values define no layout, so the rest of the data could not be located.
                    if ((type > 16 && type < 128) || type == 129) {
                        throw new FatalException("Unknown ZRLE subencoding " + type);
                    }
                    // type & 0x7f gives the palette size for both palette kinds: 5 gives 5 colours
                    // and 130 gives 2, while plain run-length (128) gives an empty palette.
                    int[] palette = new int[type & 0x7f];
                    for (int i = 0; i < palette.length; i++, p += cs) {
                        palette[i] = canvas.readArgbPixel(d, p);
                    }
                    int[] tile = new int[tw * th];
                    if (type <= 16) {
                        // Packed palette: 1, 2 or 4 bits an index, each row starting on a byte.
                        int bits = type == 2 ? 1 : type <= 4 ? 2 : 4;
                        // A palette of 2 uses 1 bit, 3 to 4 use 2 and 5 to 16 use 4. shift counts
                        // down from 8 so the first pixel takes the high bits; with 4 bits, a
                        // 3-pixel row reads two bytes and uses only half of the second.
                        for (int y = 0; y < th; y++) {
                            int shift = 8;
                            for (int x = 0; x < tw; x++) {
                                shift -= bits;
                                tile[y * tw + x] = palette[(d[p] & 0xff) >> shift & ((1 << bits) - 1)];
                                if (shift == 0) {
                                    shift = 8;
                                    p++;
                                }
                            }
                            // A row that ends mid-byte skips the rest of that byte.
                            if (shift != 8) {
                                p++;
                            }
                        }
                    } else {
                        // Run-length: plain (128) with a pixel per run, or palette (130 and up) with an
                        // index whose top bit says whether a run length follows.
                        for (int i = 0; i < tile.length; ) {
                            int colour;
                            int run = 1;
                            if (type == 128) {
                                colour = canvas.readArgbPixel(d, p);
                                p += cs;
                                // runLength reads the bytes after the pixel, then p moves over
                                // them: a run of 266 is sent as bytes 255 and 10, and (266 - 1) /
                                // 255 + 1 = 2.
                                run = runLength(d, p);
                                p += (run - 1) / 255 + 1;
                            } else {
                                // Top bit set means a run length follows, clear means a single
                                // pixel; the low seven bits index the palette.
                                int index = d[p++] & 0xff;
                                colour = palette[index & 0x7f];
                                if ((index & 0x80) != 0) {
                                    run = runLength(d, p);
                                    p += (run - 1) / 255 + 1;
                                }
                            }
                            // A run may not reach into the next tile.
                            if (i + run > tile.length) {
                                throw new FatalException("ZRLE run past its tile");
                            }
                            Arrays.fill(tile, i, i + run, colour);
                            i += run;
                        }
                    }
                    canvas.drawIntPixels(tile, tx, ty, tw, th);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reading past d, or a palette index beyond the palette, arrives here as
            // ArrayIndexOutOfBoundsException and ends the session.
            throw new FatalException("ZRLE data ended inside a tile");
        }
    }

    /**
     * A run length is 1 plus the sum of its bytes; every byte but the last is 255.
     */
    private static int runLength(byte[] d, int p) {
        // Bytes 255, 0 give 256; a single byte 0 gives 1.
        int run = 1;
        int b;
        do {
            b = d[p++] & 0xff;
            run += b;
        } while (b == 255);
        return run;
    }

    void tight(CanvasBase canvas, PixelFormat pf, DrawRect r) throws IOException, FatalException {
        // The low four bits reset streams 0 to 3 and the high four choose the compression: 0x61
        // resets stream 0 and uses stream 2 with a filter byte.
        int control = in.u8();
        for (int i = 0; i < 4; i++) {
            if ((control & (1 << i)) != 0) {
                // The reset comes before this rectangle's data is inflated, because that data
                // starts a fresh stream.
                tightStreams[i].reset();
            }
        }
        int type = control >> 4;
        int ts = pf.rawSize;
        // Type 8 is a fill: one TPIXEL for the whole rectangle, with no compressed data.
        if (type == 8) {
            canvas.fillRegion(canvas.readRawPixel(in.bytes(ts), 0), r);
            return;
        }
        // Type 9 is JPEG: a compact length, then the image, handed to the canvas as it is.
        if (type == 9) {
            int length = in.compactLength();
            canvas.drawEncoded(in.bytes(length), 0, length, r);
            return;
        }
        if (type > 9) {
            throw new FatalException("Unknown Tight compression " + type);
        }
        // Types 0 to 7 are basic compression: bits 0-1 pick the stream and bit 2 says a filter id
        // follows; without it the data is unfiltered.
        int stream = type & 3;
        int filter = (type & 4) != 0 ? in.u8() : 0;
        if (filter == 0) {
            canvas.drawRaw(tightData(stream, r.width * r.height * ts), r.x, r.y, r.width, r.height);
        } else if (filter == 1) {
            // The palette filter sends count - 1 in a byte, then the colours as TPIXELs, so a byte
            // of 1 means two colours.
            int[] palette = new int[in.u8() + 1];
            byte[] colours = in.bytes(palette.length * ts);
            for (int i = 0; i < palette.length; i++) {
                palette[i] = canvas.readRawPixel(colours, i * ts);
            }
            // Two colours pack one bit per pixel with rows rounded up to whole bytes (width 10
            // gives 2 bytes a row); larger palettes use one byte per pixel.
            int rowSize = palette.length == 2 ? (r.width + 7) / 8 : r.width;
            canvas.drawIndexed(tightData(stream, r.height * rowSize), r, palette, palette.length);
        } else if (filter == 2) {
            gradient(canvas, pf, r, tightData(stream, r.width * r.height * ts));
        } else {
            throw new FatalException("Unknown Tight filter " + filter);
        }
    }

    /**
     * Tight data shorter than 12 bytes comes uncompressed, longer data as a compact length and
     * that many bytes of the given zlib stream.
     */
    private byte[] tightData(int stream, int size) throws IOException, FatalException {
        // The 12-byte rule is applied to the uncompressed size, and a short payload never touches
        // the stream's state.
        if (size < 12) {
            return in.bytes(size);
        }
        return inflate(tightStreams[stream], in.bytes(in.compactLength()), size);
    }

    /**
     * The gradient filter sends each channel as the difference to left + above - above-left,
     * clamped to the channel's range. Rows hold three channel values a pixel after a zero pixel.
     */
    private void gradient(CanvasBase canvas, PixelFormat pf, DrawRect r, byte[] data) {
        int ts = pf.rawSize;
        int[] max = {pf.redMask, pf.greenMask, pf.blueMask};
        int[] shift = {pf.redShift, pf.greenShift, pf.blueShift};
        // Both rows have one extra leading pixel that stays zero, so the leftmost pixel predicts
        // from a zero left and above-left; previous starts all zero for the first row.
        byte[] previous = new byte[(r.width + 1) * 3];
        byte[] row = new byte[(r.width + 1) * 3];
        for (int y = 0, p = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++, p += ts) {
                int value = 0;
                // TPIXELs other than 3 bytes are assembled in the format's byte order and split by
                // shift and mask; 3-byte TPIXELs already hold red, green and blue.
                if (ts != 3) {
                    for (int i = 0; i < ts; i++) {
                        int b = data[p + i] & 0xff;
                        value |= pf.bigEndian ? b << (8 * (ts - 1 - i)) : b << (8 * i);
                    }
                }
                for (int c = 0; c < 3; c++) {
                    int diff = ts == 3 ? data[p + c] & 0xff : value >> shift[c] & max[c];
                    // row at x is this row's pixel to the left, already decoded; previous holds
                    // the row above.
                    int predicted = (row[x * 3 + c] & 0xff) + (previous[(x + 1) * 3 + c] & 0xff)
                            - (previous[x * 3 + c] & 0xff);
                    predicted = Math.max(0, Math.min(max[c], predicted));
                    // The sum wraps within the channel: with max 255, left 100, above 120 and
                    // above-left 110 predict 110, and diff 250 gives 360 & 255 = 104.
                    row[(x + 1) * 3 + c] = (byte) ((predicted + diff) & max[c]);
                }
            }
            canvas.drawRgb(row, r.x, r.y + y, r.width);
            // Swapping reuses the old row for the next output. Its zero first pixel is never
            // written, and every other entry is overwritten before it is read.
            byte[] t = previous;
            previous = row;
            row = t;
        }
    }

    /**
     * Feeds compressed bytes into a stream and returns what comes out: exactly size bytes, or with
     * size -1 all there is.
     */
    private static byte[] inflate(Inflater stream, byte[] compressed, int size) throws FatalException {
        // The stream keeps its state from earlier calls; setInput supplies this rectangle's bytes.
        stream.setInput(compressed);
        try {
            if (size >= 0) {
                byte[] out = new byte[size];
                int done = 0;
                while (done < size) {
                    int n = stream.inflate(out, done, size - done);
                    // Zero output with the input used up, a dictionary wanted or the stream
                    // finished cannot make progress, so without this check the loop would never
                    // end.
                    if (n == 0 && (stream.needsInput() || stream.needsDictionary() || stream.finished())) {
                        throw new FatalException("Compressed data ended early");
                    }
                    done += n;
                }
                return out;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 4);
            byte[] buffer = new byte[16384];
            int n;
            // Keeps going while output arrives or the Inflater could still produce more, and stops
            // once this input is consumed.
            while ((n = stream.inflate(buffer)) > 0 || !(stream.needsInput() || stream.finished() || stream.needsDictionary())) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // Corrupt data becomes FatalException, which ends the session.
            throw new FatalException("Broken compressed data: " + e.getMessage());
        }
    }
}
