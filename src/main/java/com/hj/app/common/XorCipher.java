/*
 * Reversible byte scrambling. encrypt XORs the text's bytes with a seven-byte key repeated in turn
 * and encodes the result with ByteCodec. decrypt decodes with ByteCodec and XORs again with the
 * same key from position zero. Null or empty input gives an empty string both ways, as does a
 * failure.
 */
package com.hj.app.common;

import com.hj.app.iab.ByteCodec;
import com.hj.app.iab.IabException;

import java.io.UnsupportedEncodingException;

public class XorCipher {

	public static String encrypt(String sourceStr) {
		if (sourceStr == null || sourceStr.length() < 1)
			return "";

		try {
			byte[] key = { 'X', 'O', 'R', '_', 'K', 'E', 'Y' };
			// getBytes uses the platform default charset while decrypt rebuilds the text as UTF-8,
			// so round trips match when the default charset is UTF-8.
			byte[] encryptDataBytes = new byte[sourceStr.getBytes().length];
			int keyPos = 0;
			int keySize = key.length;
			for (int i = 0; i < encryptDataBytes.length; i++) {
				// keyPos wraps to zero after the seventh byte, so byte i is XORed with key[i % 7].
				if (keyPos == keySize)
					keyPos = 0;
				encryptDataBytes[i] = (byte) ((sourceStr.getBytes()[i]) ^ key[keyPos]);
				keyPos++;
			}

			return ByteCodec.encode(encryptDataBytes);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decrypt(String sourceStr) {
		if (sourceStr == null || sourceStr.length() < 1)
			return "";
		byte[] key = { 'X', 'O', 'R', '_', 'K', 'E', 'Y' };
		try {
			byte[] encryptDataBytes = ByteCodec.decode(sourceStr.trim()
					.getBytes("UTF-8"));
			int keyPos = 0;
			int keySize = key.length;
			byte b;
			byte[] decryptDataBytes = new byte[encryptDataBytes.length];
			int lastPos = encryptDataBytes.length;
			for (int i = 0; i < lastPos; i++) {
				if (keyPos == keySize)
					keyPos = 0;
				// XOR is its own inverse, so the same key sequence from the start restores the
				// original bytes.
				b = (byte) (encryptDataBytes[i] ^ key[keyPos]);
				decryptDataBytes[i] = (byte) b;
				keyPos++;
			}

			return new String(decryptDataBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IabException e) {
			e.printStackTrace();
		}
		// Reached after a decoding or charset error has been logged.
		return "";
	}
}
