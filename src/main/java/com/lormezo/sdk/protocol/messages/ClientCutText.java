package com.lormezo.sdk.protocol.messages;

import java.nio.charset.StandardCharsets;

/**
 * RFB ClientCutText: the client's clipboard text. RFB carries ISO-8859-1 with bare newlines, so
 * line ends are turned into "\n" and characters outside Latin-1 into "?".
 */
public class ClientCutText implements ClientMessage {

    private final byte[] text;

    public ClientCutText(String text) {
        this.text = text.replace("\r\n", "\n").replace('\r', '\n').getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public byte[] getBytes() {
        byte[] message = new byte[8 + text.length];
        message[0] = 6;
        message[4] = (byte) (text.length >> 24);
        message[5] = (byte) (text.length >> 16);
        message[6] = (byte) (text.length >> 8);
        message[7] = (byte) text.length;
        System.arraycopy(text, 0, message, 8, text.length);
        return message;
    }
}
