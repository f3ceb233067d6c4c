/*
 * Encrypts and decrypts text with AES in CFB mode without padding, and writes bytes as lowercase
 * hex. encryptHex turns text into UTF-8, encrypts it under a key from buildKey with a fresh
 * 16-byte IV, and returns "<iv hex>:<data hex>". decryptHex splits that form, parses both halves
 * with hexToBytes and reverses the steps. Failures on these paths are printed and come back as
 * null rather than as exceptions.
 */
package com.common.android.backup;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * A null iv becomes an all-zero IV of one AES block (16 bytes). Any failure, such as an IV of
	 * the wrong length or null input, is caught and returns null.
	 */
	private static byte[] decryptBytes(byte[] bytes, byte[] iv, final String key) {
		try {
			SecretKeySpec sKey = buildKey(key);

			Cipher decrypter = Cipher.getInstance("AES/CFB/NoPadding");
			IvParameterSpec ivSpec = new IvParameterSpec(
					iv != null ? iv : new byte[decrypter.getBlockSize()]);
			decrypter.init(Cipher.DECRYPT_MODE, sKey, ivSpec);
			return decrypter.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a 32-byte AES key from text. Null becomes empty, shorter text is padded on the right
	 * with '0' characters, and longer text is cut to 32 characters. For example, "abc" becomes
	 * "abc" followed by 29 zeros.
	 */
	private static SecretKeySpec buildKey(final String key) {
		String sKey = key == null ? "" : key;
		StringBuilder strBuilder = new StringBuilder(32);
		strBuilder.append(sKey);
		while (strBuilder.length() < 32) {
			strBuilder.append("0");
		}
		if (strBuilder.length() > 32) {
			strBuilder.setLength(32);
		}

		byte[] byteKey = null;
		try {
			byteKey = strBuilder.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 32 bytes: a non-ASCII character takes more than one byte in UTF-8
		return new SecretKeySpec(byteKey, 0, 32, "AES");
	}

	/**
	 * Parses the input two hex digits at a time. Input shorter than two characters gives an empty
	 * array, and an odd last digit is dropped, so "abc" gives the single byte 0xab. A pair that is
	 * not hex throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String str) {
		if (str == null || str.length() < 2) {
			return new byte[0];
		} else {
			int len = str.length() / 2;
			byte[] buffer = new byte[len];
			for (int i = 0; i < len; i++) {
				buffer[i] = (byte) Integer.parseInt(
						str.substring(i * 2, i * 2 + 2), 16);
			}
			return buffer;
		}
	}

	public static String decryptHex(final String key, final String hexString) {
		byte[] srcBytes = null;
		byte[] iv = null;
		try {
			// "<iv>:<data>"; data stored before is only <data>, encrypted with an all-zero iv
			int sep = hexString.indexOf(':');
			if (sep >= 0) {
				iv = hexToBytes(hexString.substring(0, sep));
			}
			// With no separator, sep is -1, so substring(0) takes the whole string as data. A null
			// or bad hexString is caught here, which leaves srcBytes null, so decryptBytes returns
			// null.
			srcBytes = hexToBytes(hexString.substring(sep + 1));
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] bytes = decryptBytes(srcBytes, iv, key);
		if (bytes == null) {
			return null;
		}
		String text = null;
		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}

	private static byte[] encryptBytes(byte[] bytes, byte[] iv, final String key) {
		try {
			SecretKeySpec sKey = buildKey(key);
			System.out.println(sKey);

			Cipher encrypter = Cipher.getInstance("AES/CFB/NoPadding");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			encrypter.init(Cipher.ENCRYPT_MODE, sKey, ivSpec);
			return encrypter.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending, so -1 gives "ff". A single digit
	 * gets a leading zero, so 5 gives "05", and the result keeps two characters per byte.
	 */
	private static String toHex(byte[] buf) {
		StringBuilder builder = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			String hexString = Integer.toHexString(b & 0xFF);
			if (hexString.length() == 1) {
				builder.append("0");
			}
			builder.append(hexString);
		}
		return builder.toString();
	}

	/**
	 * CFB adds no padding, so the 2-byte text "hi" gives 32 IV hex characters, a colon and 4 data
	 * hex characters.
	 */
	public static String encryptHex(final String key, final String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// a fresh random iv for each message, stored before the data
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		bytes = encryptBytes(bytes, iv, key);
		return bytes == null ? null : toHex(iv) + ":" + toHex(bytes);
	}

	/**
	 * Hashes msg in the platform default charset and returns 32 hex characters. A null msg throws
	 * NullPointerException, which is not caught here.
	 */
	public static String md5(String msg) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(msg.getBytes());
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
