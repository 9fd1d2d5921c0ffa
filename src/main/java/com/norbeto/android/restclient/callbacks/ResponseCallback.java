/*
 * Declares the single callback a RestClient invokes with each response.
 */
package com.norbeto.android.restclient.callbacks;

import com.norbeto.android.restclient.Response;

public abstract class ResponseCallback {
  public abstract void onResponseReceive(Response response);
}
