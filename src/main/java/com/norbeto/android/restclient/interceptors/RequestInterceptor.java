/*
 * Declares a hook that receives each request and returns the request to send.
 */
package com.norbeto.android.restclient.interceptors;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.RestClient;

public interface RequestInterceptor {
  public Request onRequestIntercept(RestClient client, Request request);
}
