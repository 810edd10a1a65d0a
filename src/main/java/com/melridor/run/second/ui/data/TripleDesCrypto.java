/*
 * Encrypts and decrypts text with Triple DES in ECB mode with PKCS5 padding, using one key built
 * into the class, and carries the ciphertext as Base64 text without line breaks. decrypt reverses
 * encrypt exactly, so text stored by one must be read back with the other.
 */
package com.melridor.run.second.ui.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own encoding of the stored password: Triple DES with a fixed key, as Base64 text.
 */
public class TripleDesCrypto {

	private static final byte[] KEY = "RunAccountStorageKey2014".getBytes(StandardCharsets.UTF_8);

	/**
	 * A fresh Cipher per call keeps calls independent, because a Cipher holds state between init
	 * and doFinal.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
		return cipher;
	}

	public static String encrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception {
		// Malformed Base64, a wrong block length or bad padding reach the caller as an exception.
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}
}
