/*
 * Holds a public and a private key string filled by native methods from the crypt library, which
 * is loaded when the class is initialised; encrypt and decrypt take the key as an argument.
 */
package com.lormezo.manager.blastsock;

import android.util.Log;

import java.util.StringTokenizer;

public class JniRSA
{
  private String publicKey = "";
  private String privateKey = ""; 	    
    
  static {
		System.loadLibrary("crypt");
  }  
    
  public native String	RSAEncrypt(String publicKeyPem, String text);
  public native String	RSADecrypt(String privateKeyPem, String hex);
  public native String	RSAKeyGenerater(int bits);
  
	public JniRSA() 
	{
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
	
	//Generate a pair of rsa keys.
	public void generateKeys() {
		
		String rsaKeys = "";
		try{
			rsaKeys = this.RSAKeyGenerater(1024);
						
			// StringTokenizer treats "##" as a set of delimiter characters, so any run of '#'
			// splits the tokens; with fewer than two tokens the exception is logged and the
			// private key stays unchanged.
			StringTokenizer st = new StringTokenizer(rsaKeys, "##");
						
			this.setPublicKey(st.nextToken());
	    
			this.setPrivateKey(st.nextToken());
		}catch(Exception ex){
			Log.e("JniRSA", ex.toString());
		}
	}
		    
}
