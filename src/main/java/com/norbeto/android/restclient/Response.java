package com.norbeto.android.restclient;

import com.norbeto.android.restclient.exceptions.RestClientException;

public class Response {
    /**
     * The status code of a call that got no HTTP response.
     */
    public static final int STATUS_NO_RESPONSE = -1;

    private int statusCode;
    private String responseBody;
    private RestClientException exception;

    Response(int statusCode, String responseBody) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    /**
     * A call that failed without a response: the status code is STATUS_NO_RESPONSE and the body
     * is null.
     */
    Response(RestClientException exception) {
        this.statusCode = STATUS_NO_RESPONSE;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public boolean isException() {
        return exception != null;
    }

    public RestClientException getException() {
        return exception;
    }
}
