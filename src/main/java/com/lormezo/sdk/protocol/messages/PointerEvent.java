package com.lormezo.sdk.protocol.messages;

/**
 * RFB PointerEvent: the pointer position in framebuffer pixels and the held buttons (bit 0 left,
 * bit 1 middle, bit 2 right, bits 3 and 4 the wheel).
 */
public class PointerEvent implements ClientMessage {

    private final byte buttonMask;
    private final short x;
    private final short y;

    public PointerEvent(byte buttonMask, short x, short y) {
        this.buttonMask = buttonMask;
        this.x = x;
        this.y = y;
    }

    @Override
    public byte[] getBytes() {
        return new byte[] {5, buttonMask, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
    }
}
