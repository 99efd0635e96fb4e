// Stand-in: replaces the LormeZo server (the maker's own, which cannot be had) for the tests and
// the start; it speaks SecureSocket's protocol from the server's side and relays to a VNC server.
package com.lormezo.server;

import com.lormezo.manager.blastsock.CryptoHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the LormeZo server, which cannot be had: it speaks SecureSocket's protocol from the
 * server's side and relays the RFB bytes to a VNC server. The client sends its RSA public key and a
 * space; the server answers with a fresh AES key wrapped by RSAEncrypt with that public key (256
 * upper-case hex digits and one more byte); from then on every message either way is a 4-byte
 * little-endian plaintext length and that many AES bytes.
 * Usage: LormezoServer <port to listen on> <vnc host:port>
 */
public class LormezoServer implements Runnable {

	private final ServerSocket server;
	private final String vncHost;
	private final int vncPort;

	public LormezoServer(int port, String vncHost, int vncPort) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.vncHost = vncHost;
		this.vncPort = vncPort;
	}

	public static void main(String[] args) throws IOException {
		int colon = args[1].lastIndexOf(':');
		LormezoServer server = new LormezoServer(Integer.parseInt(args[0]),
				args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon + 1)));
		System.out.println("LormeZo server stand-in on port " + server.getPort() + ", relaying to " + args[1]);
		server.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread session = new Thread(() -> serve(client), "lormezo-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client; Socket vnc = new Socket(vncHost, vncPort)) {
			client.setTcpNoDelay(true);
			CryptoHelper crypto = new CryptoHelper();
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();

			byte [] recvRsaPublickey = new byte[320 + 1];
			int received = in.read(recvRsaPublickey);
			String publicKey = new String(recvRsaPublickey, 0, Math.max(received, 0)).trim();
			String aesKey = crypto.generateAesKey();
			String keyResponse = crypto.rsaEncrypt(publicKey, aesKey);
			if (keyResponse == null) {
				return;
			}
			out.write(keyResponse.getBytes());
			out.flush();
			crypto.setAesKey(aesKey);

			Thread toClient = new Thread(() -> relayToClient(crypto, vnc, client), "lormezo-relay");
			toClient.setDaemon(true);
			toClient.start();

			OutputStream vncOut = vnc.getOutputStream();
			byte [] lengthBuf = new byte[4];
			while (true) {
				in.readFully(lengthBuf);
				int length = (lengthBuf[0] & 0xFF) | (lengthBuf[1] & 0xFF) << 8
						| (lengthBuf[2] & 0xFF) << 16 | (lengthBuf[3] & 0xFF) << 24;
				if (length <= 0) {
					return;
				}
				byte [] frame = new byte[length];
				in.readFully(frame);
				vncOut.write(crypto.aesDecrypt(frame));
				vncOut.flush();
			}
		} catch (Exception ex) {
			// the client or the VNC server closed
		}
	}

	private static void relayToClient(CryptoHelper crypto, Socket vnc, Socket client) {
		try {
			InputStream vncIn = vnc.getInputStream();
			OutputStream out = client.getOutputStream();
			byte [] data = new byte[8192];
			int n;
			while ((n = vncIn.read(data)) > 0) {
				byte [] frame = new byte[4 + n];
				frame[0] = (byte) n;
				frame[1] = (byte) (n >> 8);
				System.arraycopy(crypto.aesEncrypt(java.util.Arrays.copyOf(data, n)), 0, frame, 4, n);
				out.write(frame);
				out.flush();
			}
		} catch (IOException ex) {
			// either side closed
		}
		try {
			client.close();
		} catch (IOException ex) {
			// already closed
		}
	}
}
