/*
 * Contract through which ApiClient requests hand back a success flag and the raw response text.
 */
package com.hj.app.api;

public interface ResponseCallback {

    public void onResponseResult(boolean success, String response);

}
