/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS7 padding through the BouncyCastle
 * provider, keyed by the bytes of the KEY constant, and carries ciphertext as Base64. Either
 * decryptData overload reads back what encryptData produces: the String overload trims its result,
 * while the byte[] overload cuts the buffer to the exact decrypted length. Encryption failures
 * throw IllegalStateException, while decryption failures inside the try return null.
 */
package com.dortanor.android.reefer.encryption;

import android.util.Log;

import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class Encryption{
	public static final String KEY = "YOUR_16_BYTE_KEY";
	private String LOG_KEY = "EventsLocalXmlActivity";
	
	public String encryptData(String plainStr) {
		String encodedStr = "";
		// Security.addProvider leaves an already installed provider in place, so registering on
		// every call does not stack providers.
		Security.addProvider(new BouncyCastleProvider());
		SecretKeySpec secretKeySpec = null;
		// getBytes uses the platform default charset, and AES accepts only 16, 24 or 32 key bytes,
		// so any other length makes init throw.
		byte[] encrypKey = KEY.getBytes();
		
		// secret key specification
		secretKeySpec = new SecretKeySpec(encrypKey, "AES");
		
		try {
			// get the raw data in plainStr
			byte[] rawData = plainStr.getBytes();
			
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

			// getOutputSize leaves room for the padding block, so a 20-byte input gets a 32-byte
			// buffer; update writes offset bytes and doFinal writes the rest.
			byte[] result = new byte[cipher.getOutputSize(rawData.length)];
			int offset = cipher.update(rawData, 0, rawData.length, result, 0);
			cipher.doFinal(result, offset);

			encodedStr = new String(Base64.encode(result));
			
			
		} catch (Exception e) {
			Log.e("XML", "Error encrypt Data", e);
			e.printStackTrace();
			throw new IllegalStateException("Error encrypt Data", e);
		}
		
		return encodedStr;
	}

	public String decryptData(String encodedStr) {
		byte[] descodedStr = null;
		descodedStr = Base64.decode(encodedStr);
		Security.addProvider(new BouncyCastleProvider());
		byte[] rawData = null;
		SecretKeySpec secretKeySpec = null;
		byte[] decrypKey = KEY.getBytes();
		
		// secret key spec
		secretKeySpec = new SecretKeySpec(decrypKey, "AES");
		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			// For decryption this size is an upper bound that can include the padding bytes, so
			// trailing zero bytes may remain in the buffer; the trim on the return strips them.
			rawData = new byte[cipher.getOutputSize(descodedStr.length)];
			int result = cipher.update(descodedStr, 0, descodedStr.length, rawData, 0);
			cipher.doFinal(rawData, result);
			
		} catch (Exception e) {
			Log.e("XML", "Error encrypt Data", e);
			e.printStackTrace();
			return null;
		}
		return new String(rawData).trim();
	}
	
	public String decryptData(byte[] encodedStr, int size) {
		byte[] descodedStr = null;
		descodedStr = Base64.decode(encodedStr);
		Security.addProvider(new BouncyCastleProvider());
		byte[] rawData = null;
		SecretKeySpec secretKeySpec = null;
		byte[] decrypKey = KEY.getBytes();
		
		// secret key spec
		secretKeySpec = new SecretKeySpec(decrypKey, "AES");
		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			rawData = new byte[cipher.getOutputSize(descodedStr.length)];
			int result = cipher.update(descodedStr, 0, descodedStr.length, rawData, 0);
			// Adding the byte counts returned by update and doFinal gives the real plaintext
			// length, so no trailing buffer bytes survive.
			rawData = Arrays.copyOf(rawData, result + cipher.doFinal(rawData, result));
			
		} catch (Exception e) {
			Log.e("XML", "Error decrypt Data", e);
			e.printStackTrace();
			return null;
		}
		return new String(rawData);
	}
}
