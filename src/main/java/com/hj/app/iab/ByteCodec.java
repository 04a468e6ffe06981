/*
 * Converts bytes to and from Base64: encode writes one unbroken line, and decode reads with
 * default flags and rethrows malformed input as IabException with the cause's message.
 */
package com.hj.app.iab;

import android.util.Base64;

/**
 * Base64 with padding and no line breaks, the form ApiClient.isBase64 recognises.
 */
public class ByteCodec {

  public static String encode(byte[] source) {
    return Base64.encodeToString(source, Base64.NO_WRAP);
  }

  public static byte[] decode(byte[] source) throws IabException {
    try {
      return Base64.decode(source, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      throw new IabException("bad Base64 input: " + e.getMessage());
    }
  }
}
