/*
 * Wraps a TCP connection in length-prefixed frames with optional encryption. After the constructor
 * connects, dispatch may run one of two key exchanges. createAesKey receives the peer's public key
 * and answers with a new session key encrypted under it. receiveAesKey sends a fresh public key
 * and decrypts the session key the peer returns. Either one sets encrypted, after which write
 * encrypts each payload and read and readRange decrypt frames into a ByteQueue before handing out
 * bytes. A failed exchange closes the socket.
 */
package com.lormezo.manager.blastsock;

import android.util.Log;

import com.lormezo.manager.debug.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

public class SecureSocket {

	public enum CryptCommand { 
		BLASTSOCK_CRYPT_CREATEAESKEY,
		BLASTSOCK_CRYPT_RECVAESKEY,
	    BLASTSOCK_CRYPT,
	    BLASTSOCK_NO_CRYPT
	};
	
	private static String TAG = "Rowan";

	private static final int QUEUE_CAPACITY = 320 * 1024;
	
    /**
     * Reused across frames and reallocated whenever a frame's length differs, because aesDecrypt
     * receives the whole array rather than a slice.
     */
    byte [] readBuffer = new byte[8192];
    byte [] readLengthBuf = new byte[4];
    boolean pendingCrypt = false; 
    boolean active = false;
    byte [] ackBuf = new byte[4];
    byte [] writeLengthBuf = new byte[4];
    byte [] scratchBuf = new byte[4];

    private CryptoHelper crypto = new CryptoHelper();
    private boolean encrypted = false;
    private Socket socket = new Socket();
    private OutputStream output = null;
    private DataInputStream input = null;
    private ByteQueue buffer = null;
    private String localAddress = null;
    

	public SecureSocket(String hostname, int port) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException {
		// The connect gives up after 3000 ms; TCP_NODELAY sends small writes such as the 4-byte
		// length prefix without Nagle delay.
		this.socket.connect(new InetSocketAddress(hostname, port), 3000);
		this.socket.setTcpNoDelay(true);
		this.input = new DataInputStream(new BufferedInputStream(
				this.socket.getInputStream(), 8192));
        this.output = this.socket.getOutputStream();

		this.localAddress = this.socket.getLocalAddress().getHostAddress();
        this.buffer = new ByteQueue(QUEUE_CAPACITY);
	}
	
	private void createAesKey() {
		String keyResponse = "";
		byte recvRsaPublickey[] = new byte[320 + 1];
	
		try{
					
			// the key ends with a space, as ours does in receiveAesKey; it may arrive in parts
			int received = 0;
			// Reads until the 321-byte buffer is full or the latest read ends in a space, so a key
			// split over several reads is joined; e.g. 200 bytes, then 100 ending in ' ', stops at
			// 300, and the space stays in the key string.
			do {
				int count = input.read(recvRsaPublickey, received, recvRsaPublickey.length - received);
				if (count < 0) {
					throw new IOException("Invalid protocol.");
				}
				received += count;
			} while (received < recvRsaPublickey.length && recvRsaPublickey[received - 1] != ' ');
			
			String publicKey = new String(recvRsaPublickey, 0, received);

			String aesKey = crypto.generateAesKey();

			keyResponse = crypto.rsaEncrypt(publicKey, aesKey);

			// The reply has no length prefix, and the session key is installed only after this
			// write, so the reply is not wrapped in the session cipher.
			output.write(keyResponse.getBytes());
	        output.flush();
	        
			crypto.setAesKey(aesKey);
	        this.encrypted = true;                
		} catch (Exception ex) {
            Log.e(TAG, "CryptCreateAESKey Exception : " + ex.toString());
            Logger.verbose(TAG, "CryptCreateAESKey Exception : " + ex.toString());
            this.disconnect();
            return;
		}
	}
	
	private void receiveAesKey() {
		String publicKey = "";
		String encryptedAesKey = "";
		String privateKey = "";

		int received = 0;
        byte rsaReceived[] = new byte[256 + 1];
        
		try{
            //create new rsa pair
            crypto.generateRsaKeys();

            /* Send to server */
            publicKey = crypto.getPublicKey();
            // The trailing space marks the end of the key for the peer, as createAesKey expects on
            // this side.
            output.write((publicKey + " ").getBytes());
            output.flush();

            /* Receive Data from server */
            input.readFully(rsaReceived);
            received = rsaReceived.length;
            
            encryptedAesKey = new String(rsaReceived);

            if(received != 257) {
                throw new IOException("Invalid protocol.");
            }

            // isValidKey checks the first 255 of the 257 characters against [A-Z0-9].
            if (!isValidKey(encryptedAesKey)) {
                throw new IOException("Invalid protocol.");
            }

            /* Decrypt aesKey with rsa key */
            privateKey = crypto.getPrivateKey();

            String aesKey = crypto.rsaDecrypt(privateKey, encryptedAesKey);
            
            crypto.setAesKey(aesKey);
            this.encrypted = true;
            
		} catch (IOException ex) {
            Log.d(TAG, "CryptRecvAESKey IOException : " + ex);
            this.disconnect();
            return;
        } catch (Exception ex) {
            Log.d(TAG, "CryptRecvAESKey Exception : " + ex);
            this.disconnect();
            return;
        }
	}
    
    public OutputStream getOutputStream() {
        return this.output;
    }

    /**
     * Both key-exchange methods catch their own exceptions and disconnect, so the outer catch gets
     * the rest, e.g. a null cmd throws NullPointerException at the switch. BLASTSOCK_CRYPT leaves
     * the current encryption state as it is.
     */
    public void dispatch(CryptCommand cmd) {
        try {
            switch (cmd) {
            case BLASTSOCK_CRYPT_CREATEAESKEY:
            	this.createAesKey();
                break;

            case BLASTSOCK_CRYPT_RECVAESKEY:
            	this.receiveAesKey();
            	break;
            	
            case BLASTSOCK_NO_CRYPT:
                encrypted = false;
                break;

            case BLASTSOCK_CRYPT:
                break;

            default:
                this.disconnect();
                /* Error unknown crypto cmd */
                break;
            }
        } catch (Exception ex) {
            this.disconnect();
        }
    }
    
    synchronized public void read(byte [] data) throws IOException {
        while(data.length > this.buffer.getSize()) {
            input.readFully(readLengthBuf);

            int length = 0;
            // The 4-byte length is little-endian: bytes {0x10, 0x00, 0x00, 0x00} decode to 16, and
            // a set top bit in byte 3 makes the value negative.
            for(int i = 3; i >= 0; i--) {
                length = length << 8;
                length = length + (readLengthBuf[i] & 0xFF);
            }

            // A zero-length frame is taken as the peer ending the session.
            if(length == 0) {
                throw new IOException("[ERRO] It's Disconnected with HOST");
            }

            // A frame may be at most 320 KiB, the queue's capacity; enqueue still fails if bytes
            // already queued leave too little room.
            if(length < 0 || length > QUEUE_CAPACITY) {
                throw new IOException("Invalid frame length : " + length);
            }

            if(readBuffer.length != length) {
                readBuffer = new byte[length];
            }

            input.readFully(readBuffer, 0, length);

            byte [] decrypted = encrypted ? crypto.aesDecrypt(readBuffer) : readBuffer;
            
            this.buffer.enqueue(decrypted, length);
        }

        // The loop ends once the queue holds at least data.length bytes; extra bytes from the last
        // frame stay queued for the next call.
        this.buffer.dequeue(data, data.length);
    }
    
    /**
     * Works like read but fills data[off, off+len), and it logs and rejects a zero or negative
     * length as a disconnect.
     */
    synchronized public void readRange(byte [] data, int off, int len) throws IOException {
        while(len > this.buffer.getSize()) {
            input.readFully(readLengthBuf);

            int length = 0;
            for(int i = 3; i >= 0; i--) {
                length = length << 8;
                length = length + (readLengthBuf[i] & 0xFF);
            }

            if(length <= 0) {
                Log.e(TAG, "readFully size : " + length);
                throw new IOException("[ERRO] It's Disconnected with HOST");
            }

            if(length > QUEUE_CAPACITY) {
                Log.e(TAG, "readFully size : " + length);
                throw new IOException("Invalid frame length : " + length);
            }

            if(readBuffer.length != length) {
                readBuffer = new byte[length];
            }

            input.readFully(readBuffer, 0, length);

            byte [] decrypted = encrypted ? crypto.aesDecrypt(readBuffer) : readBuffer;
            
            this.buffer.enqueue(decrypted, length);
        }

        this.buffer.dequeueAt(data, off, len);
    }    

    public boolean isValidKey(String key) {
        if(key == null || key.isEmpty() || (key.length() < 256)) {
            return false;
        }

        // Drops the last two characters and requires each remaining one to be an uppercase letter
        // or a digit.
        String keyDigits = key.substring(0, key.length() - 2);
        return Pattern.matches("^[A-Z0-9]*$", keyDigits);
    }
    
    /**
     * The raw stream: reading from it bypasses framing, decryption and any bytes already queued.
     */
    public InputStream getInputStream() {
        return this.input;
    }

    public void write(final byte [] data) {
        try {

            // The prefix carries data.length, taken before encryption.
            int length = data.length;

            writeLengthBuf[3] = (byte)((length >> 24) & 0xFF);
            writeLengthBuf[2] = (byte)((length >> 16) & 0xFF);
            writeLengthBuf[1] = (byte)((length >> 8) & 0xFF);
            writeLengthBuf[0] = (byte)(length & 0xFF);

            // Length and payload are written and flushed separately; any exception is only logged,
            // and the caller is not told.
            output.write(writeLengthBuf);
            output.flush();

            byte [] encrypted = this.encrypted ? crypto.aesEncrypt(data) : data;
            
            output.write(encrypted);
            output.flush();

        } catch(Exception ex) {
            Log.e(TAG, "writeFully " + ex.toString());
        }
    }

	/**
	 * An exception at any step is discarded and ends the method.
	 */
	public void disconnect() {
		try {
			socket.shutdownInput();
			socket.shutdownOutput();
			socket.close();
		} catch (Exception e) {
		}
	}

}
