package com.hj.app.iab;

public class IabResult {
  int responseCode;
  String message;

  /**
   * Always includes BillingHelper's description of the code. A null or blank message uses that
   * description alone; otherwise the result reads like "timeout (response: <description>)".
   */
  public IabResult(int response, String message) {
    this.responseCode = response;
    if ((message == null) || (message.trim().length() == 0)) {
      this.message = BillingHelper.getResponseDescription(response);
    }
    else{
      this.message = (message + " (response: " + BillingHelper.getResponseDescription(response) + ")");
    }
  }


  public String getMessage()
  {
    return this.message;
  }


  public boolean isSuccess()
  {
    // Only response code 0 counts as success.
    return this.responseCode == 0;
  }


  public String toString()
  {
    return "IabResult: " + getMessage();
  }
}
