package com.lormezo.sdk.keysym;

/**
 * Turns characters into X keysyms: printable Latin-1 characters are their own keysym, every other
 * character is the Unicode keysym 0x01000000 + code point (so '\n' gives 16777226).
 */
public class KeysymConverter {

    public static int fromUnicode(int unicode) {
        if ((unicode >= 0x20 && unicode <= 0x7e) || (unicode >= 0xa0 && unicode <= 0xff)) {
            return unicode;
        }
        return 0x01000000 | unicode;
    }
}
