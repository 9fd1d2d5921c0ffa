package com.norbeto.android.restclient;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Request {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String url;
    private Method method;
    /**
     * One body per request: each setter replaces the body set before it.
     */
    private RequestBody body;
    /**
     * Seconds; null means the config's connect, read and write timeouts apply.
     */
    private Integer allTimeouts;

    public Request(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public void setFormBody(FormBody formBody) {
        body = formBody;
    }

    /**
     * The object is turned into text here, so later changes to it are not sent.
     */
    public void setJSONObject(JSONObject jsonObject) {
        body = RequestBody.create(JSON, jsonObject.toString());
    }

    /**
     * The array is turned into text here, so later changes to it are not sent.
     */
    public void setJSONArray(JSONArray jsonArray) {
        body = RequestBody.create(JSON, jsonArray.toString());
    }

    public void setMultipartBody(MultipartBody multipartBody) {
        body = multipartBody;
    }

    /**
     * Overrides the config's connect, read and write timeouts for this request only.
     */
    public void setAllTimeouts(int seconds) {
        allTimeouts = seconds;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public RequestBody getBody() {
        return body;
    }

    public Integer getAllTimeouts() {
        return allTimeouts;
    }
}
