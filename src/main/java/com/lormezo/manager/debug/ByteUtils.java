/*
 * Packs and unpacks big-endian integers to and from byte arrays, and can reverse a byte array so
 * callers get the opposite byte order. The read methods shift an accumulator left eight bits per
 * byte and add each byte masked to 0..255. The write methods shift the value right so the most
 * significant byte lands first. Indexes are not range-checked, so short buffers throw
 * ArrayIndexOutOfBoundsException.
 */
package com.lormezo.manager.debug;

/**********************************************************
 * Class : ByteUtils
 * Description : Byte stream utility Class.
 **********************************************************/

public class ByteUtils {

    static public Byte zeroByte = 0x00;

    static public int modeNone      = 0; // 변환 안 함.
    static public int modeReverse   = 1; // 역순으로 변환

    /**
     * Reads bytes 0 and 1 as a big-endian 16-bit value, so {0x12, 0x34} gives 0x1234 = 4660 and
     * {0xFF, 0xFF} gives -1, because the compound addition narrows back to short.
     */
    static public short readShort(byte[] read_byte) {
        /*
        8비트씩 두 번 읽으므로 값은 16비트가 될 것이다.
         */
        short i = 0;

        for (int j=0; j<2; j++) {
            i <<= 8;
            // The mask keeps a negative byte such as 0xFF from sign-extending to -1 before it is
            // added.
            int one_byte = (read_byte[j] &0xff);
            i += one_byte;
        }
        return i;
    }

    static public void writeInt(int value, byte[] buffer, int start ) {

        /*
        상위 바이트부터 8비트씩 4번 기록한다.
         */
        for (int i=0;i<4;i++) {

            // For value 0x01020304 and start 0 the shifts are 24, 16, 8 and 0, storing 01 02 03
            // 04; the byte cast keeps only the low eight bits of each shift.
            buffer[i+start] = (byte) (value >> (8 * (4 - i - 1)));
        }
    }

    static public byte[] intToBytes( int value ) {

        byte[] buffer = new byte[4];
        writeInt( value, buffer, 0 );

        return buffer;
    }

    static public byte[] shortToBytes( short value ) {

        byte[] buffer = new byte[] {
                (byte)(value >> 8),
                (byte)(value)
                                   };
        return reorderBytes(buffer, modeNone);
    }

    static public byte[] shortToBytesWithOrder( short value, int type ) {

        byte[] buffer = new byte[] {
                (byte)(value >> 8),
                (byte)(value)
        };
        return reorderBytes(buffer, type);
    }


    /**
     * With modeNone the input array itself is returned, not a copy, so later writes to either one
     * are shared. With modeReverse a new array holds the bytes last to first, so {0x12, 0x34}
     * becomes {0x34, 0x12}. Any other type returns the fresh zero-filled array.
     */
    static public byte[] reorderBytes( byte[] orgBuffer, int type ) {

        byte[] retBuffer = new byte[orgBuffer.length];

        if ( type == modeNone ) {

            retBuffer = orgBuffer;
        } else if ( type == modeReverse ) {

            for (int i=0;i<retBuffer.length;i++ ) {

                retBuffer[i] = orgBuffer[retBuffer.length-1-i];
            }
        }
        return retBuffer;
    }


    static public short readShortAt( byte[] read_byte, int start ) {

        short i = 0;
        for (int j=start; j< start+2; j++) {

            i <<= 8;
            int one_byte = (read_byte[j] &0xff);
            i += one_byte;
        }

        return i;
    }

    /**
     * Same loop as readShortAt over bytes start..start+3; a leading byte of 0x80 or more overflows
     * into a negative int.
     */
    static public int readIntAt( byte[] read_byte, int start ) {

        int i = 0;
        for (int j=start; j< start+4; j++) {
            i <<= 8;
            int one_byte = (read_byte[j] &0xff);
            i += one_byte;
        }

        return i;
    }

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

}
