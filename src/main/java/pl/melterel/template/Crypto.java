/*
 * Encrypts and decrypts strings with an AES key derived from a key string. encrypt and decrypt
 * share the transformation, the key derivation and the 16-byte IV prefix, so decrypt reads only
 * the layout that encrypt writes.
 */
package pl.melterel.template;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts with a key string. The result is Base64 of a random IV followed by
 * the cipher text.
 */
class Crypto
{
	private static final String transformation = "AES/CBC/PKCS5Padding";
	private static final int ivLength = 16;

	private static SecretKeySpec getKey(String key) throws Exception
	{
		// SHA-256 of the key's UTF-8 bytes, cut to 16 bytes, gives an AES-128 key for a key string
		// of any length.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public static String encrypt(String key, String text) throws Exception
	{
		byte[] iv = new byte[ivLength];
		// A fresh random IV on each call makes two encryptions of the same text differ.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(text.getBytes("UTF-8"));
		// Example: a 5-byte text pads to 16 cipher bytes, so res has 32 bytes.
		byte[] res = Arrays.copyOf(iv, ivLength + enc.length);
		System.arraycopy(enc, 0, res, ivLength, enc.length);
		return Base64.encodeToString(res, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception
	{
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(data, 0, ivLength));
		return new String(cipher.doFinal(data, ivLength, data.length - ivLength), "UTF-8");
	}
}
