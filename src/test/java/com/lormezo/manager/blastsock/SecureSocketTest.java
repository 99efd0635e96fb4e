package com.lormezo.manager.blastsock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormezo.sdk.exceptions.TransportException;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.protocol.client.RemoteSession;
import com.lormezo.server.LormezoServer;
import com.lormezo.testing.TestHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureSocketTest {

    @Test(timeout = 30000)
    public void framesCarryRfbBothWaysThroughTheServer() throws Exception {
        try (TestHosts.Vnc vnc = TestHosts.startVnc(null, 320, 240)) {
            LormezoServer server = new LormezoServer(0, "127.0.0.1", vnc.port);
            new Thread(server).start();
            SecureSocket socket = new SecureSocket("127.0.0.1", server.getPort());
            socket.dispatch(SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY);

            byte[] version = new byte[12];
            socket.read(version);
            assertEquals("RFB 003.008\n", new String(version));
            socket.write(version);
            byte[] securityTypes = new byte[2];
            socket.readRange(securityTypes, 0, 2);
            assertArrayEquals(new byte[] {1, 1}, securityTypes); // one type: None

            socket.disconnect();
            server.close();
        }
    }

    @Test(timeout = 30000)
    public void aWrongKeyReplyEndsInAnError() throws Exception {
        char[] lowerHex = new char[257];
        Arrays.fill(lowerHex, 'a');
        for (String reply : new String[] {"RFB 003.008\n", new String(lowerHex)}) {
            try (ServerSocket fake = new ServerSocket(0)) {
                new Thread(() -> {
                    try {
                        Socket peer = fake.accept();
                        peer.getInputStream().read(new byte[321]);
                        peer.getOutputStream().write(reply.getBytes());
                        Thread.sleep(20000); // stays open: only the client can end the wait
                    } catch (Exception ignored) {
                    }
                }).start();
                SecureSocket socket = new SecureSocket("127.0.0.1", fake.getLocalPort());
                socket.dispatch(SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY);
                try {
                    socket.read(new byte[12]);
                    fail("read after the reply " + reply.trim());
                } catch (IOException expected) {
                }
            }
        }
    }

    @Test(timeout = 30000)
    public void aLormezoClientAgainstAPlainVncServerCannotRead() throws Exception {
        try (TestHosts.Vnc vnc = TestHosts.startVnc(null, 320, 240)) {
            SecureSocket socket = new SecureSocket("127.0.0.1", vnc.port);
            socket.dispatch(SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY);
            RemoteSession session = new RemoteSession(new BandwidthMeterBase(socket), null,
                    EncodingSettings.createDefault(), RuntimeEnvironment.getApplication(), 0);
            try {
                session.handshake();
                fail("handshake with a plain VNC server");
            } catch (TransportException expected) {
                // ConnectionListActivity maps "12 bytes" to the "type does not match" message
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Cannot read 12 bytes"));
            }
        }
    }
}
