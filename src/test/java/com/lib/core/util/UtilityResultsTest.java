/*
 * Pins the outputs of StringSplitter, HexUtil and ByteUtils against fixed inputs.
 */
package com.lib.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lormezo.manager.blastsock.HexUtil;
import com.lormezo.manager.debug.ByteUtils;

import org.junit.Test;

public class UtilityResultsTest {

    @Test
    public void splitterHexAndByteUtilitiesGiveTheirResults() {
        // Empty fields are kept, including the trailing one after the final comma.
        assertArrayEquals(new String[] {"a", "", "b c", ""}, StringSplitter.split("a,,b c,", ','));

        byte[] bytes = {0x0a, (byte) 0xff, 0x00};
        assertEquals("0aff00", HexUtil.toHex(bytes));
        assertArrayEquals(bytes, HexUtil.fromHex("0AFF00", 16));
        // At radix 10 each byte takes three digits: "010" gives 10 and "255" gives 255, which is
        // -1 as a byte.
        assertArrayEquals(new byte[] {10, -1}, HexUtil.fromHex("010255", 10));
        // a length that leaves digits over is refused, for three-digit radixes too
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("12345", 10));

        byte[] buffer = new byte[6];
        ByteUtils.writeInt(0x01020304, buffer, 2);
        // The int is written big-endian from offset 2, and the first two bytes stay zero.
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 4}, buffer);
        assertEquals(0x01020304, ByteUtils.readIntAt(buffer, 2));
        assertEquals((short) 0xfffe, ByteUtils.readShort(new byte[] {(byte) 0xff, (byte) 0xfe}));
        // modeReverse puts the low byte first.
        assertArrayEquals(new byte[] {2, 1}, ByteUtils.shortToBytesWithOrder((short) 0x0102, ByteUtils.modeReverse));
    }
}
