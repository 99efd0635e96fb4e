/*
 * Converts between byte arrays and digit strings: toHex writes two lowercase hex digits per byte,
 * and fromHex parses fixed-width digit groups back into bytes.
 */
package com.lormezo.manager.blastsock;

public class HexUtil
{
    public static Byte zeroByte = new Byte((byte) 0);

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHex(byte[] bytes)
    {
        if (bytes == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();

        for (byte b : bytes) {
            // Masking with 0xf0 before the shift keeps sign extension out, so byte -1 (0xFF)
            // yields the digits f and f.
            result.append(Integer.toString((b & 0xf0) >> 4, 16));
            result.append(Integer.toString(b & 0x0f, 16));
        }

        return result.toString();
    }

    public static byte[] fromHex(String input, int radix)
    {

        if (input == null) {
            return null;
        }

        if ((radix != 16) && (radix != 10) && (radix != 8)) {
            throw new IllegalArgumentException("For input radix: \"" + radix
                    + "\"");
        }

        // Octal and decimal both use three digits per byte and hex uses two, so the input length
        // must be a multiple of that width.
        int numDigits = radix == 16 ? 2 : radix == 10 ? 3 : 3;
        int in_len = input.length();

        if (in_len % numDigits != 0) {
            throw new IllegalArgumentException("For input string: \"" + input
                    + "\"");
        }

        int out_len = in_len / numDigits;
        byte[] output = new byte[out_len];

        for (int i = 0; i < out_len; ++i) {
            int start = i * numDigits;
            // Values above 127 wrap in the cast: "FF" in radix 16 and "255" in radix 10 both
            // become byte -1.
            output[i] = (byte) Short.parseShort(input.substring(start, start + numDigits), radix);
        }

        return output;
    }
}
