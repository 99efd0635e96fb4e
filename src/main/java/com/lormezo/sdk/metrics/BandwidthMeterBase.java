package com.lormezo.sdk.metrics;

import com.lormezo.manager.blastsock.SecureSocket;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The session's byte stream to the server, over a plain Socket or a SecureSocket. Every byte read
 * is counted into the BandwidthMeter, if one is set.
 */
public class BandwidthMeterBase {

    private InputStream input;
    private OutputStream output;
    private SecureSocket secureSocket;
    private BandwidthMeter bandwidthMeter;

    /**
     * For subclasses that override read and write.
     */
    protected BandwidthMeterBase() {
    }

    public BandwidthMeterBase(Socket socket) throws IOException {
        input = new BufferedInputStream(socket.getInputStream(), 16384);
        output = socket.getOutputStream();
    }

    public BandwidthMeterBase(SecureSocket socket) {
        secureSocket = socket;
    }

    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Reads exactly len bytes; EOFException when the stream ends first.
     */
    public void read(byte[] buffer, int offset, int len) throws IOException {
        if (secureSocket != null) {
            try {
                // SecureSocket queues at most 320 KB of decrypted frames: longer runs are read in parts.
                for (int done = 0; done < len; done += 65536) {
                    secureSocket.readRange(buffer, offset + done, Math.min(65536, len - done));
                }
            } catch (IOException e) {
                throw new IOException("Cannot read " + len + " bytes", e);
            }
        } else {
            int done = 0;
            while (done < len) {
                int n = input.read(buffer, offset + done, len - done);
                if (n < 0) {
                    throw new EOFException("Connection closed by the server");
                }
                done += n;
            }
        }
        if (bandwidthMeter != null) {
            bandwidthMeter.addBytes(len);
        }
    }

    public void write(byte[] data) throws IOException {
        if (secureSocket != null) {
            secureSocket.write(data);
        } else {
            output.write(data);
            output.flush();
        }
    }
}
