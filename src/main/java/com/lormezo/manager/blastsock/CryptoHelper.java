/*
 * Keeps one AesCipher and one JniRSA per instance and forwards each call to the matching object,
 * with no state of its own besides those two.
 */
package com.lormezo.manager.blastsock;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class CryptoHelper
{
	private AesCipher aes;
	private JniRSA rsa;
	
	public CryptoHelper() throws NoSuchAlgorithmException, NoSuchPaddingException {
		aes = new AesCipher();
		rsa = new JniRSA();
	}

	public String rsaDecrypt(String privKey, String encryptedKey) {
		return this.rsa.RSADecrypt(privKey, encryptedKey);
	}
	
	public void setAesKey(String key) {
		this.aes.setKey(key);
	}
	
	/**
	 * The key is the cipher's prefix string followed by its suffix string.
	 */
	public String generateAesKey() {
		return this.aes.generateKeyPrefix() + this.aes.generateKeySuffix();
	}
	
	/**
	 * Must run before getPublicKey and getPrivateKey return anything; until then JniRSA holds
	 * empty strings.
	 */
	public void generateRsaKeys() {
		this.rsa.generateKeys();
	}

	public byte[] aesDecrypt(byte[] readBuffer) {
		return this.aes.decrypt(readBuffer);
	}

	public String getPublicKey() {
		return this.rsa.getPublicKey();
	}

	public String rsaEncrypt(String publicKey, String aesKey) {
		return this.rsa.RSAEncrypt(publicKey, aesKey);
	}

	public byte[] aesEncrypt(byte[] data) {
		return this.aes.encrypt(data);
	}

	public String getPrivateKey() {
		return this.rsa.getPrivateKey();
	}
	
}
