/*
 * Speaks the X11 core protocol over the display's Unix socket. The constructor reads the setup
 * reply to find the first screen's root window, then creates a graphics context on it. putImage
 * and copyArea then write requests against root and gc. Each ends in sync, so when one returns the
 * server has already done its drawing.
 */
package com.lormezo.sdk.core.ui.views;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * Draws on the root window of an X display (the test Xvnc) with the X11 core protocol: PutImage
 * for a picture and CopyArea for a copy, each followed by a round trip so the server has done it.
 */
public final class XScreen implements AutoCloseable {

    private final SocketChannel channel;
    private final OutputStream out;
    private final DataInputStream in;
    private final int root;
    private final int gc;

    public XScreen(String display) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        // A display ":41" maps to the socket /tmp/.X11-unix/X41.
        channel.connect(UnixDomainSocketAddress.of("/tmp/.X11-unix/X" + display.substring(1)));
        out = Channels.newOutputStream(channel);
        in = new DataInputStream(Channels.newInputStream(channel));
        // Connection request: byte order 'l', protocol 11.0 and empty authorization; the bytes not
        // set stay zero from the buffer.
        out.write(request(12).put((byte) 'l').put((byte) 0).putShort((short) 11).array());
        byte[] head = new byte[8];
        in.readFully(head);
        // Bytes 6 and 7 hold the rest of the reply's length in 4-byte units; it is read in full
        // before the status check.
        byte[] setup = new byte[(head[6] & 0xff | (head[7] & 0xff) << 8) * 4];
        in.readFully(setup);
        if (head[0] != 1) {
            throw new IOException("X server refused the connection");
        }
        ByteBuffer s = ByteBuffer.wrap(setup).order(ByteOrder.LITTLE_ENDIAN);
        int vendor = s.getShort(16) & 0xffff;
        // Offsets count from after the 8-byte head: the vendor string at 32, padded to 4 bytes,
        // then 8 bytes per pixmap format (their count at 21), then the first screen, which starts
        // with its root id.
        root = s.getInt(32 + (vendor + 3) / 4 * 4 + 8 * (s.get(21) & 0xff));
        gc = s.getInt(4);
        // CreateGC with an empty value mask, named with the client's resource-id base taken above.
        out.write(request(16).put((byte) 55).put((byte) 0).putShort((short) 4).putInt(gc).putInt(root).putInt(0).array());
        sync();
    }

    private static ByteBuffer request(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Puts w*h RGB colours at (x, y), in bands that fit the core request size.
     */
    public void putImage(int x, int y, int w, int h, int[] rgb) throws IOException {
        // Bands keep w*rows within 60000 pixels so the length 6 + w*rows words fits 16 bits; w =
        // 800 gives 75-row bands of 60006 words.
        int band = Math.max(1, 60000 / w);
        for (int top = 0; top < h; top += band) {
            int rows = Math.min(band, h - top);
            ByteBuffer r = request(24 + 4 * w * rows).put((byte) 72).put((byte) 2)
                    .putShort((short) (6 + w * rows)).putInt(root).putInt(gc)
                    .putShort((short) w).putShort((short) rows).putShort((short) x).putShort((short) (y + top))
                    .put((byte) 0).put((byte) 24).putShort((short) 0);
            for (int i = top * w; i < (top + rows) * w; i++) {
                // Alpha is dropped; written little-endian, 0xRRGGBB goes out as B, G, R, 0.
                r.putInt(rgb[i] & 0xffffff);
            }
            out.write(r.array());
        }
        sync();
    }

    void copyArea(int srcX, int srcY, int w, int h, int dstX, int dstY) throws IOException {
        out.write(request(28).put((byte) 62).put((byte) 0).putShort((short) 7).putInt(root).putInt(root).putInt(gc)
                .putShort((short) srcX).putShort((short) srcY).putShort((short) dstX).putShort((short) dstY)
                .putShort((short) w).putShort((short) h).array());
        sync();
    }

    /**
     * GetInputFocus: its reply comes after every earlier request is done; an error comes first.
     */
    private void sync() throws IOException {
        out.write(request(4).put((byte) 43).put((byte) 0).putShort((short) 1).array());
        byte[] reply = new byte[32];
        in.readFully(reply);
        // An error packet has 0 in its first byte and the error code in its second.
        if (reply[0] == 0) {
            throw new IOException("X error " + reply[1]);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
