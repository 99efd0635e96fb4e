package com.lormezo.manager.blastsock;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureSocketTest {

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
}
