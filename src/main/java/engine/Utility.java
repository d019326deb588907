/*
 * Encrypts and decrypts strings with AES under one fixed key, storing the result as Base64 text,
 * and converts SQL timestamps to Dates. decrypt undoes encrypt step by step: Base64 decode, AES
 * with PKCS5 padding, then UTF-8 decoding.
 */
package engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * symmetric encryption of saved passwords and unlock codes, and date conversion for the graphs
 */
public class Utility {
	/**
	 * The key is 16 ASCII characters, so it becomes 16 bytes, which is a 128-bit AES key. Text is
	 * only readable by decrypt if it was encrypted with this same key.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("RacingRivals2013".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws GeneralSecurityException, IOException {
		byte[] encrypted;
		try {
			encrypted = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("not Base64 text", e);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, KEY);
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	/**
	 * Keeps only whole milliseconds, so any finer nanosecond part of the Timestamp is lost.
	 */
	public static Date toDate(Timestamp timestamp) {
		return new Date(timestamp.getTime());
	}
}
