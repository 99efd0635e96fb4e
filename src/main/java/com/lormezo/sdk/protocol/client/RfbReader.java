/*
 * Decodes RFB wire values by pulling bytes from the session's metered stream. The fixed-width
 * readers all fill one shared four-byte scratch buffer and assemble the result big-endian before
 * the next read overwrites it. compactLength builds on u8.
 */
package com.lormezo.sdk.protocol.client;

import com.lormezo.sdk.metrics.BandwidthMeterBase;

import java.io.IOException;

/**
 * Reads RFB's big-endian numbers and byte runs from the session's stream.
 */
class RfbReader {

    private final BandwidthMeterBase in;
    /**
     * Each of u8, u16 and s32 overwrites this from index 0, so a value must be assembled before
     * the next read.
     */
    private final byte[] scratch = new byte[4];

    RfbReader(BandwidthMeterBase in) {
        this.in = in;
    }

    int u8() throws IOException {
        in.read(scratch, 0, 1);
        return scratch[0] & 0xff;
    }

    int u16() throws IOException {
        in.read(scratch, 0, 2);
        return (scratch[0] & 0xff) << 8 | (scratch[1] & 0xff);
    }

    int s32() throws IOException {
        in.read(scratch, 0, 4);
        // The top byte lands in the sign bit: FF FF FF FE gives -2.
        return (scratch[0] & 0xff) << 24 | (scratch[1] & 0xff) << 16 | (scratch[2] & 0xff) << 8 | (scratch[3] & 0xff);
    }

    byte[] bytes(int length) throws IOException {
        byte[] b = new byte[length];
        in.read(b, 0, length);
        return b;
    }

    /**
     * Tight's compact length: 7 bits in each of up to three bytes, least significant first.
     */
    int compactLength() throws IOException {
        int b = u8();
        int length = b & 0x7f;
        if ((b & 0x80) != 0) {
            b = u8();
            length |= (b & 0x7f) << 7;
            if ((b & 0x80) != 0) {
                // The third byte keeps all eight bits, so lengths reach 22 bits. For example, 0x90
                // 0x4E gives 0x10 + (0x4E << 7) = 16 + 9984 = 10000.
                length |= u8() << 14;
            }
        }
        return length;
    }
}
