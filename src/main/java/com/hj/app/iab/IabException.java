/*
 * A checked exception type carrying an optional reason message.
 */
package com.hj.app.iab;

public class IabException
        extends Exception {
  public IabException() {}

  public IabException(String reason) {
    super(reason);
  }
}
