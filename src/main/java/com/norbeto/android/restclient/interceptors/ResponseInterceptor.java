/*
 * Declares a hook that inspects a response and returns a boolean about it.
 */
package com.norbeto.android.restclient.interceptors;

import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;

public interface ResponseInterceptor {
  public boolean onResponseIntercept(RestClient client, Response response);
}
