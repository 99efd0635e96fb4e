package com.lormezo.sdk.protocol.messages;

/**
 * RFB KeyEvent: a key given as an X keysym goes down or up.
 */
public class KeyEvent2 implements ClientMessage {

    private final int keysym;
    private final boolean down;

    public KeyEvent2(int keysym, boolean down) {
        this.keysym = keysym;
        this.down = down;
    }

    @Override
    public byte[] getBytes() {
        return new byte[] {4, (byte) (down ? 1 : 0), 0, 0,
                (byte) (keysym >> 24), (byte) (keysym >> 16), (byte) (keysym >> 8), (byte) keysym};
    }
}
