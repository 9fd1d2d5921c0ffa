/*
 * An exception with a numeric code beside its message and optional cause; RestClient gives code -4
 * to each call that got no response.
 */
package com.norbeto.android.restclient.exceptions;

public class RestClientException extends Exception {
    private int code;

    public RestClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RestClientException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
