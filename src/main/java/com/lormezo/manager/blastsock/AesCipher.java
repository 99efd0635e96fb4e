package com.lormezo.manager.blastsock;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode, so an encrypted frame is as long as its plaintext. The key string is the
 * prefix (the 128-bit key) followed by the suffix (the initial counter block), each 32 hex digits.
 * Each direction keeps its own running counter from frame to frame.
 */
public class AesCipher
{
	private static final SecureRandom random = new SecureRandom();

	private Cipher encryptor;
	private Cipher decryptor;

	public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		encryptor = Cipher.getInstance("AES/CTR/NoPadding");
		decryptor = Cipher.getInstance("AES/CTR/NoPadding");
	}

	public String generateKeyPrefix() {
		return randomHex();
	}

	public String generateKeySuffix() {
		return randomHex();
	}

	private static String randomHex() {
		byte [] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexUtil.toHex(bytes);
	}

	public void setKey(String key) {
		try {
			SecretKeySpec spec = new SecretKeySpec(HexUtil.fromHex(key.substring(0, 32), 16), "AES");
			IvParameterSpec iv = new IvParameterSpec(HexUtil.fromHex(key.substring(32, 64), 16));
			encryptor.init(Cipher.ENCRYPT_MODE, spec, iv);
			decryptor.init(Cipher.DECRYPT_MODE, spec, iv);
		} catch (GeneralSecurityException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public byte[] encrypt(byte [] data) {
		return encryptor.update(data);
	}

	public byte[] decrypt(byte [] data) {
		return decryptor.update(data);
	}
}
