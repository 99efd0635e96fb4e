/*
 * Tests SecureSocket against a fake server on a loopback port. Each test starts a one-client
 * server whose Peer runs on a background thread, connects a SecureSocket to it, dispatches a crypt
 * command and checks what read and write deliver. The peer plays the other side of each key
 * exchange with its own CryptoHelper and sends messages framed with a 4-byte little-endian length,
 * often split into two writes so the client must join partial input. A peer's exceptions are
 * swallowed, so a failure shows only as a client-side assertion or the test timeout.
 */
package com.lormezo.manager.blastsock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureSocketTest {

    /** A server for one client: peer runs on its connection. */
    private interface Peer {
        void run(DataInputStream in, OutputStream out) throws Exception;
    }

    /**
     * Port 0 lets the system pick a free port. The thread accepts one client and closes that
     * socket when the peer returns, so a peer that returns early ends the connection. The caller
     * closes the returned ServerSocket, here with try-with-resources.
     */
    private static ServerSocket serve(Peer peer) throws IOException {
        ServerSocket fake = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = fake.accept()) {
                peer.run(new DataInputStream(client.getInputStream()), client.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        return fake;
    }

    /** Writes bytes in two TCP segments, the second a moment after the first. */
    private static void writeInTwo(OutputStream out, byte[] bytes, int first) throws Exception {
        out.write(bytes, 0, first);
        out.flush();
        // The pause makes it likely that the halves arrive as separate reads, so the client has to
        // handle a partial length prefix or payload.
        Thread.sleep(200);
        out.write(bytes, first, bytes.length - first);
        out.flush();
    }

    /** A 4-byte little-endian length and the bytes, as both sides frame their messages. */
    private static byte[] frame(byte[] bytes) {
        byte[] frame = new byte[4 + bytes.length];
        for (int i = 0; i < 4; i++) {
            // Byte i holds bits 8i to 8i+7 of the length, least significant first; a 10000-byte
            // payload gives 0x10, 0x27, 0, 0.
            frame[i] = (byte) (bytes.length >> (8 * i));
        }
        System.arraycopy(bytes, 0, frame, 4, bytes.length);
        return frame;
    }

    @Test(timeout = 30000)
    public void aWrongKeyReplyEndsInAnError() throws Exception {
        // The second reply is 257 'a' characters: after it the peer keeps the connection open,
        // while after the greeting it closes.
        char[] lowerHex = new char[257];
        Arrays.fill(lowerHex, 'a');
        for (String reply : new String[] {"RFB 003.008\n", new String(lowerHex)}) {
            try (ServerSocket fake = serve((in, out) -> {
                // Reads and discards the client's first message, up to 321 bytes.
                in.read(new byte[321]);
                out.write(reply.getBytes());
                // The reply's length tells the two cases apart.
                if (reply.length() == 257) {
                    Thread.sleep(20000); // stays open: only the client can end the wait
                } // else closes, as a VNC server does on a wrong version
            })) {
                SecureSocket socket = new SecureSocket("127.0.0.1", fake.getLocalPort());
                socket.dispatch(SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY);
                try {
                    // Either reply must surface as an IOException from read.
                    socket.read(new byte[12]);
                    fail("read after the reply " + reply.trim());
                } catch (IOException expected) {
                }
            }
        }
    }

    @Test(timeout = 30000)
    public void bothKeyExchangesLeaveOneKeyOnBothSidesThoughTheKeysArriveInParts() throws Exception {
        byte[] hello = "RFB 003.008\n".getBytes();
        for (SecureSocket.CryptCommand command : new SecureSocket.CryptCommand[] {
                SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY, SecureSocket.CryptCommand.BLASTSOCK_CRYPT_CREATEAESKEY}) {
            try (ServerSocket fake = serve((in, out) -> {
                CryptoHelper server = new CryptoHelper();
                if (command == SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY) {
                    byte[] publicKey = new byte[321];
                    // The whole public key is taken from a single read and trimmed before use.
                    int length = in.read(publicKey);
                    String aesKey = server.generateAesKey();
                    // The wrapped key is sent split after byte 100.
                    writeInTwo(out, server.rsaEncrypt(new String(publicKey, 0, length).trim(), aesKey).getBytes(), 100);
                    server.setAesKey(aesKey);
                } else {
                    server.generateRsaKeys();
                    writeInTwo(out, (server.getPublicKey() + " ").getBytes(), 100);
                    byte[] wrapped = new byte[257];
                    // readFully waits for all 257 bytes of the wrapped key, however they are
                    // split.
                    in.readFully(wrapped);
                    server.setAesKey(server.rsaDecrypt(server.getPrivateKey(), new String(wrapped)));
                }
                // If both sides now hold the same key, the client decrypts this frame back to the
                // greeting bytes.
                out.write(frame(server.aesEncrypt(hello)));
                out.flush();
                // Blocks until the client sends a byte or closes, so the connection stays open
                // while the client reads.
                in.read();
            })) {
                SecureSocket socket = new SecureSocket("127.0.0.1", fake.getLocalPort());
                socket.dispatch(command);
                byte[] read = new byte[hello.length];
                socket.read(read);
                assertArrayEquals(command.name(), hello, read);
            }
        }
    }

    @Test(timeout = 30000)
    public void withoutCryptFramesCarryPlainBytesAndMoreThan80KCanBeReadAtOnce() throws Exception {
        // 100000 bytes with a repeating pattern from i * 7 cut to a byte.
        byte[] picture = new byte[100000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        // A one-element array lets the peer's lambda hand the received frame to the test thread.
        byte[][] written = new byte[1][];
        try (ServerSocket fake = serve((in, out) -> {
            for (int at = 0; at < picture.length; at += 10000) {
                // Ten frames of 10000 bytes, each split after 2 bytes, inside its length prefix.
                writeInTwo(out, frame(Arrays.copyOfRange(picture, at, at + 10000)), 2);
            }
            // A 4-byte length followed by the 5 bytes of "hello".
            byte[] hello = new byte[4 + 5];
            in.readFully(hello);
            written[0] = hello;
        })) {
            SecureSocket socket = new SecureSocket("127.0.0.1", fake.getLocalPort());
            socket.dispatch(SecureSocket.CryptCommand.BLASTSOCK_NO_CRYPT);
            byte[] read = new byte[picture.length];
            // One read of 100000 bytes must join the payloads of all ten frames.
            socket.read(read);
            assertArrayEquals(picture, read);
            socket.write("hello".getBytes());
            // Polls until the peer thread has stored the frame it read.
            while (written[0] == null) {
                Thread.sleep(50);
            }
            // Without crypt, a write goes out as a plain frame.
            assertArrayEquals(frame("hello".getBytes()), written[0]);
        }
    }
}
